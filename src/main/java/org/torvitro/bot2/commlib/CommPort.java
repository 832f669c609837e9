package org.torvitro.bot2.commlib;

import org.torvitro.bot2.core.AbsolutePathClassLoader;
import org.torvitro.bot2.core.IM;
import org.torvitro.nukeutils.Log;
import org.torvitro.nukeutils.VerboseConsole;

/** 
 * 
 * This is the CommPort class. The CommPort class manages all
 * active connections on the IM network. It loads dynamicaly
 * (through use of the AbsolutePathClassLoader, see that class) an
 * instance of the CommLib interface to use. This allows for the Bots main
 * core code to never change no matter what IM protocals or networks it might ever 
 * need to use. There is one CommPort object for every commlib object active.
 * There is one commlib object for every connection active. This class also
 * contains the ping mechanisim needed by many IM networks.
 */
public class CommPort extends Thread implements CommLibCallback{

    private String loggin, password, libPath, bindName;
    private boolean keepGoing = true, initialized;
    private int pingDelay;
    private CommLib comm;
    private CommPortCallback callback;
    private Log log;

    /**
     * The thread is named after the bind name. The CommLib class is loaded by name from libPath
     * and connected right here. The ping thread starts only if connect returns true, and
     * initialized stays false after a failed connect or load.
     */
    public CommPort(String loggin, String password, String libPath, int pingDelay, CommPortCallback callback,String bindName){
        super(bindName);
        this.loggin = loggin;
        this.password = password;
        this.libPath = libPath;
        this.pingDelay = pingDelay;
        this.callback = callback;
        this.bindName = bindName;
        
        log = new Log(bindName+".commlog");
		
        AbsolutePathClassLoader apcl = new AbsolutePathClassLoader();
		initialized=false;
		try{
            comm = (CommLib)apcl.loadClass(libPath).newInstance();
            comm.bindCallback(this);
			if(comm.connect(loggin,password)){
                this.start();
				VerboseConsole.println(VerboseConsole.GREEN_TEXT()+"CommPort"+VerboseConsole.GRAY_TEXT()+": Connected to "+VerboseConsole.BOLD_ON()+VerboseConsole.BROWN_TEXT()+loggin+":"+comm.identifyProtocal()+VerboseConsole.BOLD_OFF()+VerboseConsole.GRAY_TEXT(),VerboseConsole.HIGH);
				log.logEntry("Connection established to "+loggin+":"+comm.identifyProtocal());                
                initialized=true;
            }else{
				VerboseConsole.println(VerboseConsole.RED_TEXT()+"CommPort"+VerboseConsole.GRAY_TEXT()+": Failed to connect to "+loggin+":"+comm.identifyProtocal(),VerboseConsole.CRITICAL);
			    log.logEntry("Failed to connect to "+loggin+":"+comm.identifyProtocal());
            }
        }catch(Exception e){
            VerboseConsole.println(VerboseConsole.RED_TEXT()+"CommPort"+VerboseConsole.GRAY_TEXT()+": CommLib load failed! "+libPath,VerboseConsole.CRITICAL);
            log.logEntry("CommLib load failed!");
        }

	}
	
	 /**
     * This shuts down threads and tidys up for the CommPort object.
     * the commlib object is also told to disconnect and be shutdown.
     */
	public void shutdown(){
		// comm is null when the CommLib class failed to load, so there is nothing to disconnect.
		if(comm != null){
			VerboseConsole.println(VerboseConsole.GREEN_TEXT()+"CommPort"+VerboseConsole.GRAY_TEXT()+": Shutting down connection "+VerboseConsole.BOLD_ON()+VerboseConsole.BROWN_TEXT()+loggin+":"+comm.identifyProtocal()+VerboseConsole.BOLD_OFF()+VerboseConsole.GRAY_TEXT(),VerboseConsole.HIGH);
		    log.logEntry("Shutting down connection "+loggin+":"+comm.identifyProtocal());
		    comm.disconnect();
        }
        // keepGoing is cleared before the interrupt so that the ping loop, woken from its sleep,
        // sees it and ends.
        keepGoing = false;
		this.interrupt();
	}
	
	/**
     * This method is designed to send an IM over the commlib object. Another
     * function of this method is to create and transmit big blocks, with
     * delay between sending.
     * @param message the information about the message.
     */
	public void sendMessage(IM message){
       VerboseConsole.println(VerboseConsole.BLUE_TEXT()+"CommPort"+VerboseConsole.GRAY_TEXT()+": Attempting to send message over "+loggin+":"+comm.identifyProtocal(),VerboseConsole.LOW);

      // Messages shorter than BUFFSIZE skip the loop and go out as one IM with no banners, since
      // cursor stays 0.
      int BUFFSIZE = 1024; //how many chars per buffer
      int cursor = 0; //where we are looking in the string
      String sourceString = message.message;

       // Each pass takes up to 1024 chars and cuts them back to just before the last space.
       // Example: a last space at index 1000 gives spaceOffset 24 and a 1000-char chunk, and the
       // next chunk starts at that space.
       while(cursor+BUFFSIZE<=sourceString.length()){
        String buf = sourceString.substring(cursor,cursor+BUFFSIZE);

        //We will try to cut it down on a space; without a usable space the whole buffer is sent.
        int spaceIndex = buf.lastIndexOf(' ');
        // A space at index 0 is ignored, because cutting there would give an empty chunk and the
        // cursor would never advance.
        int spaceOffset = spaceIndex > 0 ? buf.length() - spaceIndex : 0;
        buf = sourceString.substring(cursor,cursor+BUFFSIZE-spaceOffset);
        
        if(cursor == 0)
            comm.sendMessage(new IM(message.screenName,"=== Starting Big Block Transmition ==="));

        comm.sendMessage(new IM(message.screenName,buf));
        cursor = cursor+BUFFSIZE-spaceOffset;
        
        try{
            // The pause grows with how much has been sent: 500 ms until 2048 chars, then 2 s, 4 s
            // and 6 s, and 10 s once 8192 chars are past.
            if(cursor<BUFFSIZE*2){
                Thread.sleep(500);
            }else if(cursor<BUFFSIZE*4){
                Thread.sleep(2000);
            }else if(cursor<BUFFSIZE*6){
                Thread.sleep(4000);
            }else if(cursor<BUFFSIZE*8){
                Thread.sleep(6000);
            }else{
                Thread.sleep(10000);
            }
        }catch(Exception e){}
       
    }
        
        // This is always true after the loop, because the loop ends only when less than BUFFSIZE
        // remains. The rest goes out here, and the ending banner follows only if the loop ran.
        if(cursor+BUFFSIZE>sourceString.length()){
            String buf = sourceString.substring(cursor);
            // A last chunk that ended exactly at the end leaves nothing, and no empty IM is sent.
            if(cursor == 0 || buf.length() > 0)
                comm.sendMessage(new IM(message.screenName,buf));
            if(cursor != 0)
                comm.sendMessage(new IM(message.screenName,"=== Ending Big Block Transmition =="));
        }
	}
	
	/**
     * This method sends a warning to the given user over the commlib.
     * @param screenName the name of the user to warn to
     * @param anonymous how intense the warning is. true for anonymous
     */
	public void sendWarning(String screenName, boolean anonymous){
		VerboseConsole.println(VerboseConsole.BLUE_TEXT()+"CommPort"+VerboseConsole.GRAY_TEXT()+": Attempting to send warning over "+loggin+":"+comm.identifyProtocal(),VerboseConsole.LOW);
        comm.sendWarning(screenName,anonymous);
	}

  /**
     * this method is called by the commlib callback when an unknown
     * error on the IM network occurrs. logs errors
     * @param error a string description of what happened
     */
    public void handleError(String error){
        VerboseConsole.println(VerboseConsole.RED_TEXT()+"CommPort"+VerboseConsole.GRAY_TEXT()+": An error has occured on "+loggin+":"+comm.identifyProtocal(),VerboseConsole.CRITICAL);
        log.logEntry("Error! "+error);
    }


    /**
     * this method is called by the commlib callback when an IM
     * has been received. This method only passes the IM on to the
     * CommPortCallback of this object.
     * @param message all information about the message perseved
     */
	public void handleIM(IM message){
		VerboseConsole.println(VerboseConsole.BLUE_TEXT()+"CommPort"+VerboseConsole.GRAY_TEXT()+": Incomming IM over "+loggin+":"+comm.identifyProtocal(),VerboseConsole.LOW);
        // this is passed along so the receiver knows which connection the IM came in on.
        callback.handleIM(message,this);
	}

	/**
     * this method is called by the commlib callback when a warning
     * has been received. The warning is logged and passed on to 
	 * the CommPortCallback of this object.
     */
	public void handleWarn(String screenName){
		VerboseConsole.println(VerboseConsole.BLUE_TEXT()+"CommPort"+VerboseConsole.GRAY_TEXT()+": Incomming warning over "+loggin+":"+comm.identifyProtocal(),VerboseConsole.LOW);		
        // The warning level comes straight from the CommLib as a string; the percent sign is added
        // only in the log.
        log.logEntry("Received warning. Level now at "+getWarningLevel()+"%");
		callback.handleWarn(screenName,this);
	}
    
    /**
     * This is a paserthrough call to the commlib.
     * @return the current warnlevel
     */
	public String getWarningLevel(){
		return comm.getWarningLevel();
	}
	
	public String getBindName(){
	    return bindName;
	}

    /**
     * This creates a daemon that sends pings when needed. it is started by the constructor.
     */
    public void run() {
		
		// pingDelay is in seconds, and 0 turns pinging off so the thread ends at once. An
		// interrupt during the sleep just rechecks keepGoing.
		if(pingDelay!=0){
			while(keepGoing){
				try{Thread.sleep(pingDelay*1000);
					VerboseConsole.println(VerboseConsole.GREEN_TEXT()+"CommPort"+VerboseConsole.GRAY_TEXT()+": Initiating ping on "+loggin+":"+comm.identifyProtocal(),VerboseConsole.HIGH);
					log.logEntry("Sending ping.");
					comm.doPing();
                }catch(InterruptedException e){}
			}
		}
	}
}
