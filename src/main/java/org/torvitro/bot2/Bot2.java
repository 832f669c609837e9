/*
 * Starts the bot from the command line and runs its console. The constructor builds a DMConfig
 * from the command-line flags and the XML config file, then creates a DialogManager from it. It
 * then reads commands from standard input until Q or end of input: R replaces the DialogManager
 * with one built from a freshly read configuration, and V changes console verbosity. On exit this
 * object is started as a thread whose run method counts down and calls System.exit, while the
 * DialogManager is shut down on the calling thread.
 */
package org.torvitro.bot2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.torvitro.bot2.core.DMConfig;
import org.torvitro.bot2.core.DialogManager;
import org.torvitro.nukeutils.ExtendedStringTokenizer;
import org.torvitro.nukeutils.VerboseConsole;
import org.torvitro.nukeutils.XmlConfManager;

/**
* 
* The main startup class for Bot2. The main function of Bot2.java creates a Bot2
* object and the constructor for Bot2 effectivly takes over the entire program. 
* To exit the program the user can type Q to execute a graceful shutdown. Other   
* commands are outlined in usageAndQuit().*
 */
public class Bot2 extends Thread{
    public static void main(String args[]){        
        new Bot2(args);
        
    }
    
    public Bot2(String args[]){
        // Must be set before start() is called; as a daemon, the countdown thread does not by
        // itself keep the JVM alive.
        this.setDaemon(true);
        DialogManager dm = new DialogManager(buildDMConf(args));
        
        VerboseConsole.println(VerboseConsole.GREEN_TEXT()+"Driver"+VerboseConsole.GRAY_TEXT()+": Bot successfully loaded.",VerboseConsole.CRITICAL);
        VerboseConsole.println("        Type '"+VerboseConsole.MAGENTA_TEXT()+"Q"+VerboseConsole.GRAY_TEXT()+"' to quit.",VerboseConsole.CRITICAL);
        VerboseConsole.println("        Type '"+VerboseConsole.MAGENTA_TEXT()+"V #"+VerboseConsole.GRAY_TEXT()+"' to reset verbosity.",VerboseConsole.CRITICAL);
        VerboseConsole.println("        Type '"+VerboseConsole.MAGENTA_TEXT()+"R"+VerboseConsole.GRAY_TEXT()+"' to reboot the bot core.",VerboseConsole.CRITICAL);
        
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        try{
            String line;
            // readLine returns null at end of input, so closing standard input stops the bot just
            // as Q does.
            while ((line = br.readLine()) != null) {
                ExtendedStringTokenizer st = new ExtendedStringTokenizer(line);
                if(st.hasMoreTokens()){
                    String cmd = st.nextToken();
                    if(cmd.equalsIgnoreCase("Q")){
                        break;
                    }else if(cmd.equalsIgnoreCase("V")){
                        if(st.hasMoreTokens()){
                            // A V with no level is ignored, and setVerbosity ignores anything
                            // other than 0 to 4.
                            setVerbosity(st.nextToken());
                        }
                    }else if(cmd.equalsIgnoreCase("R")){
                        dm.shutdown();
                        // buildDMConf rereads both the args and the XML file, so config edits take
                        // effect on reboot; an invalid config ends the whole process instead of
                        // returning.
                        dm = new DialogManager(buildDMConf(args));
                    }
                }
            }
        }catch(Exception e){
            // Any exception ends the command loop and falls through to the normal shutdown below.
            VerboseConsole.println(VerboseConsole.RED_TEXT()+"Driver"+VerboseConsole.GRAY_TEXT()+": "+e,VerboseConsole.CRITICAL);
        }

        VerboseConsole.println(VerboseConsole.GREEN_TEXT()+"Driver"+VerboseConsole.GRAY_TEXT()+": Stopping bot...",VerboseConsole.CRITICAL);
        // The countdown starts before dm.shutdown(), so the process still exits after about ten
        // seconds even if shutdown blocks or leaves threads running.
        this.start();
        dm.shutdown();
    }
    
    
    /**
     * Called by buildDMConf on any unknown flag or bad flag value; prints the accepted flags and
     * exits with status 0.
     */
    private void usageAndQuit(){
        VerboseConsole.println("usage:  "+VerboseConsole.BOLD_ON()+"Bot2"+VerboseConsole.BOLD_OFF()+" [-c] [-C path] [-V {0..4}]",VerboseConsole.CRITICAL);
        VerboseConsole.println("",VerboseConsole.CRITICAL);
        VerboseConsole.println("  "+VerboseConsole.BOLD_ON()+"c"+VerboseConsole.BOLD_OFF()+" : toggle ANSI color output",VerboseConsole.CRITICAL);
        VerboseConsole.println("",VerboseConsole.CRITICAL);
        VerboseConsole.println("  "+VerboseConsole.BOLD_ON()+"C"+VerboseConsole.BOLD_OFF()+" path  : use an alternate configuration file located at 'path'",VerboseConsole.CRITICAL);
        VerboseConsole.println("  "+VerboseConsole.BOLD_ON()+"V"+VerboseConsole.BOLD_OFF()+" level : sepcify a verbosity level. 0 - silent, 4 - extremely verbose",VerboseConsole.CRITICAL);
        System.exit(0);
    }
    
    /**
     * Maps "0" to SILENT, "1" to CRITICAL, "2" to HIGH, "3" to MEDIUM and "4" to LOW; any other
     * string leaves the current level unchanged.
     */
    private void setVerbosity(String v){
        if(v.equals("0")){
            VerboseConsole.setLevel(VerboseConsole.SILENT);
        }else if(v.equals("1")){
            VerboseConsole.setLevel(VerboseConsole.CRITICAL);
        }else if(v.equals("2")){
            VerboseConsole.setLevel(VerboseConsole.HIGH);
        }else if(v.equals("3")){
            VerboseConsole.setLevel(VerboseConsole.MEDIUM);
        }else if(v.equals("4")){
            VerboseConsole.setLevel(VerboseConsole.LOW);
        }
    }
    
    private DMConfig buildDMConf(String args[]){
        String confPath = "conf/BotConf.xml";
        // The value -1 marks that no -V flag was given, so the config default is used instead.
        String verbosity = "-1";
        boolean ansi = false;
        
        try{
            for(int i =0; i<args.length;i++){
                if(args[i].equals("-c")){
                    ansi = true;
                }else if(args[i].equals("-C")){
                    // args[++i] consumes the next argument; if it is missing, the array index
                    // exception is caught below and usage is printed.
                    confPath = args[++i];
                }else if(args[i].equals("-V")){
                    // Parsing through Integer normalises the value, so "-V 03" becomes "3". A
                    // non-number throws and prints usage. "-V 7" parses but is rejected by the
                    // range check below.
                    verbosity = new Integer(args[++i]).toString();
                }else{
                    usageAndQuit();
                }
            }}catch(Exception e){
                usageAndQuit();
            }
            
        DMConfig dmConf = null;
        try{
            XmlConfManager confRoot = new XmlConfManager(confPath);
            
            if(confRoot.getOneConfString("/Bot/AnsiColor").equalsIgnoreCase("TRUE")){
                // The config value is toggled, not overridden: with AnsiColor TRUE, passing -c
                // turns color off; with FALSE, -c turns it on.
                ansi = !ansi;
            }
            VerboseConsole.enableANSI(ansi);
            
            if(verbosity.equals("-1")){
                verbosity = confRoot.getOneConfString("/Bot/DefaultVerbosity");
            }
            // Only the exact strings 0 to 4 are accepted; anything else exits, whether it came
            // from the flag or the file.
            if(verbosity.equals("0") || verbosity.equals("1") || verbosity.equals("2") || verbosity.equals("3") || verbosity.equals("4")){
                setVerbosity(verbosity);
            }else{
                VerboseConsole.println(VerboseConsole.RED_TEXT()+"Invalid verbosity in config file!"+VerboseConsole.GRAY_TEXT(),VerboseConsole.CRITICAL);
                System.exit(0);
            }
            
            int dialogTimeout              = Integer.parseInt(confRoot.getOneConfString("/Bot/DialogTimeout"));
            int logFlushDelay              = Integer.parseInt(confRoot.getOneConfString("/Bot/LogFlushDelay"));
            String logWorkingDir           = confRoot.getOneConfString("/Bot/LogWorkingDir");
            String adminLineProcBindID     = confRoot.getOneConfString("/Bot/AdminLineProcBindID");
            String adminEscapeSequence     = confRoot.getOneConfString("/Bot/AdminLineProcBindID/Escape");
            XmlConfManager cpNodes[]    = confRoot.getConfSet("/Bot/CommPort");
            XmlConfManager lpNodes[]    = confRoot.getConfSet("/Bot/LineProc");
            XmlConfManager dbNodes[]    = confRoot.getConfSet("/Bot/DefaultBind");
            
            // The DMConfig must exist before its inner CPConfig, LPConfig and DBConfig objects can
            // be created with dmConf.new.
            dmConf = new DMConfig(dialogTimeout,logFlushDelay,logWorkingDir,adminLineProcBindID,adminEscapeSequence);
            
            int i;
            for(i=0;i<cpNodes.length;i++){
                // One CPConfig is added for each CommPort element, in document order; a
                // non-numeric PingDelay throws NumberFormatException.
                DMConfig.CPConfig c = dmConf.new CPConfig(cpNodes[i].getOneConfString("/CommPort/BindName"), cpNodes[i].getOneConfString("/CommPort/LogIn"), cpNodes[i].getOneConfString("/CommPort/Password"), cpNodes[i].getOneConfString("/CommPort/LibPath"), Integer.parseInt(cpNodes[i].getOneConfString("/CommPort/PingDelay")));
                dmConf.addCPConfig(c);
            }
            for(i=0;i<lpNodes.length;i++){
                DMConfig.LPConfig c = dmConf.new LPConfig(lpNodes[i].getOneConfString("/LineProc/BindName"), lpNodes[i].getOneConfString("/LineProc/LibPath"));
                dmConf.addLPConfig(c);
            }
            for(i=0;i<dbNodes.length;i++){
                // Each DefaultBind entry pairs a comm port bind name with a line processor bind
                // name.
                DMConfig.DBConfig c = dmConf.new DBConfig(dbNodes[i].getOneConfString("/DefaultBind/CommPortBindName"),dbNodes[i].getOneConfString("/DefaultBind/LineProcBindName"));
                dmConf.addDBConfig(c);
            }
            
            return dmConf;
        }catch(IOException e){
            VerboseConsole.println(VerboseConsole.RED_TEXT()+"Error in BotConf.xml "+VerboseConsole.GRAY_TEXT()+e.getMessage(),VerboseConsole.CRITICAL);
            System.exit(0);
            // Never reached after System.exit, but needed because Java does not treat exit as
            // ending the method.
            return null;
        }
    }
    
	
	 /**
     * This creates a daemon that counts down before shutting down the program. it is started by Bot2.
     */
    public void run() {
        VerboseConsole.println(VerboseConsole.GREEN_TEXT()+"Shutting down in:"+VerboseConsole.GRAY_TEXT(),VerboseConsole.HIGH);
        int i;
        // Prints 10 down to 1, sleeping one second after each, so the exit comes about ten seconds
        // after start.
        for(i=10;i>0;i--){
            VerboseConsole.println(VerboseConsole.RED_TEXT()+i+VerboseConsole.GRAY_TEXT(),VerboseConsole.HIGH);
            // Interruptions are swallowed, so the countdown always runs to System.exit.
            try{Thread.sleep(1000);}catch(Exception e){}
        }
        System.exit(0);
    }
}
