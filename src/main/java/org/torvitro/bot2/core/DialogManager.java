/*
 * Owns all dialogs and the comm ports that feed them. The constructor turns a DMConfig into lookup
 * maps and port objects and then starts this thread. Ports call handleIM and handleWarn; messages
 * are routed by the key "portBindName~screenName", and an unknown sender gets a new Dialog with
 * its port's default line processor. Once a second the thread ages every dialog and purges the
 * ones past the timeout; shutdown stops the ports, ends the loop, and the thread then shuts down
 * every dialog left.
 */
package org.torvitro.bot2.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.torvitro.bot2.commlib.CommPort;
import org.torvitro.bot2.commlib.CommPortCallback;
import org.torvitro.bot2.lineproc.DynamicLoadLPContext;
import org.torvitro.nukeutils.Log;
import org.torvitro.nukeutils.VerboseConsole;

public class DialogManager extends Thread implements CommPortCallback{
	
	//===============
	//=== GLOBALS ===
	//===============
	private Map dialogs = new HashMap();
	/**
	 * Port bind name to its CommPort object.
	 */
	private Map commPorts = new HashMap();
	/**
	 * Line-processor bind name to its library path.
	 */
	private Map lineProcs = new HashMap();
	/**
	 * Port bind name to the line-processor bind name a new dialog on that port starts with.
	 */
	private Map defaultBinds = new HashMap();
	private String adminEscapeSequence;
	private String adminLineProcBindID;
	private boolean keepGoing = true;
	/**
	 * Example: with 3, a silent dialog is ticked to 4 and is purged on the fifth pass, about five
	 * seconds after its last message.
	 */
	private int timeOut;
	//=================
	//=== Costructor ===
	//=================
	public DialogManager(DMConfig conf){
		super("Dialog Manager");
		//=============================
		//=== Config Initialization ===
		//=============================
		timeOut = conf.dialogTimeout;
		// Log settings are static, so they are set before any dialog opens its log.
		Log.setTimeBetweenFlushes(conf.logFlushDelay);
		Log.setWorkingDirectory(conf.logWorkingDir);
		adminEscapeSequence = conf.adminEscapeSequence;
		adminLineProcBindID = conf.adminLineProcBindID;
		//========================================
		//=== Line Processor Bindings Creation ===
		//========================================
		Iterator it = conf.lpc.iterator();
		while(it.hasNext()){
			DMConfig.LPConfig lpc = (DMConfig.LPConfig)it.next();
			// The line-processor and default-binding maps are filled before any port exists, so
			// they are in place for a dialog built from a port's callback.
			lineProcs.put(lpc.bindName, lpc.libPath);
		}
		//==============================
		//=== Default Bindings Setup ===
		//==============================
		it = conf.dbc.iterator();
		while(it.hasNext()){
			DMConfig.DBConfig dbc = (DMConfig.DBConfig)it.next();
			defaultBinds.put(dbc.commPortBindName, dbc.lineProcBindName);
		}
		//================================
		//=== Comport Bindings Creation ===
		//================================
		it = conf.cpc.iterator();
		while(it.hasNext()){
			DMConfig.CPConfig cpc = (DMConfig.CPConfig)it.next();
			commPorts.put(cpc.bindName, 
					new CommPort(	cpc.loggin, cpc.password, cpc.libPath, 
									cpc.pingDelay, this, cpc.bindName));
		}
		//=============================
		//=== Start Dialog Manager: ===
		//=============================
		start();
		
	}
	
	//==================================================================
	//=== CommPortCallback Implementations: (Recieves IM's and Warnings) 
	//==================================================================
	public void handleIM(IM message, CommPort cp){
		
		// Example: port "aim" and sender "bob" give the key "aim~bob".
		String dialogName = cp.getBindName()+"~"+message.screenName;
		VerboseConsole.println(	VerboseConsole.BLUE_TEXT()+"Core"+VerboseConsole.GRAY_TEXT()+
								": Incomming message for "+dialogName, VerboseConsole.LOW);
		// Lookup and creation happen under the same lock as the aging loop, so a dialog cannot be
		// purged or duplicated between the check and its use.
		synchronized(dialogs){
			if (dialogs.containsKey(dialogName)){
				VerboseConsole.println(	VerboseConsole.BLUE_TEXT()+"Core"+VerboseConsole.GRAY_TEXT()+
										": Forewarding message...", VerboseConsole.LOW);
				Dialog foreward = (Dialog)dialogs.get(dialogName);
				foreward.handleIM(message);
			}else{
				VerboseConsole.println(	VerboseConsole.GREEN_TEXT()+"Core"+VerboseConsole.GRAY_TEXT()+
										": "+dialogName+" not found. Building new dialog.", VerboseConsole.HIGH);
				VerboseConsole.println(	VerboseConsole.BLUE_TEXT()+"Core"+VerboseConsole.GRAY_TEXT()+
										": Forewarding message...", VerboseConsole.LOW);
				// An unknown sender starts a new conversation using the port's default line
				// processor.
				Dialog foreward = injectNewDialog(cp, message.screenName);
				foreward.handleIM(message);
			}
		}
	}
	//==============================================
	//=== Warning redirector (same as handleIM() ===
	//==============================================
	public void handleWarn(String screenName, CommPort cp){
		
		String dialogName= cp.getName()+"~"+screenName;
		VerboseConsole.println(	VerboseConsole.BLUE_TEXT()+"Core"+VerboseConsole.GRAY_TEXT()+
								": Incomming warning for "+screenName, VerboseConsole.LOW);
		// A warning never creates a dialog; with no match it is only reported.
		if(dialogs.containsKey(dialogName)){
			VerboseConsole.println(	VerboseConsole.BLUE_TEXT()+"Core"+VerboseConsole.GRAY_TEXT()+
									": Forewarding warning...", VerboseConsole.LOW);
			Dialog foreward = (Dialog)dialogs.get(dialogName);
			foreward.handleWarn(screenName);
		}else{
			VerboseConsole.println(	VerboseConsole.BLUE_TEXT()+"Core"+VerboseConsole.GRAY_TEXT()+
									": Warned without prior commnuication! Thats odd.", VerboseConsole.LOW);
		}

	}
	//==========================
	//=== Shutdown Procedure ===
	//==========================
	public void shutdown(){
		
		VerboseConsole.println(	VerboseConsole.GREEN_TEXT()+"Core"+VerboseConsole.GRAY_TEXT()+
								": Initating master shutdown.", VerboseConsole.HIGH);
		
		// Ports are stopped first so no new messages arrive while dialogs are being closed.
		Iterator it = commPorts.values().iterator();
		while(it.hasNext()){
			CommPort cp = (CommPort)it.next();
			cp.shutdown();
		}
		keepGoing = false;
		// interrupt breaks the one-second sleep so the loop sees keepGoing false without waiting.
		interrupt();
		Log.shutdown();
		
	}
	//=========================================
	//=== Accessor functions                 ==
	//=========================================
	//===============
	//=== Dialogs ===
	//===============
	Set getConversations(){ return dialogs.keySet(); }
	/**
	 * These return the maps' live key sets, not copies.
	 */
	Set getCommPortBindIDs(){ return commPorts.keySet(); }
	Set getLineProcBindIDs(){ return lineProcs.keySet(); }
	//===========================
	//=== Bindings Collection ===
	//===========================
	CommPort commPortLookup(String commPortBindID){
		// Returns null for an unknown bind ID; callers check for that.
		return (CommPort)commPorts.get(commPortBindID);
	}
	String lineProcLookup(String lineProcBindID){
		return (String)lineProcs.get(lineProcBindID);
	}
	//====================================
	//=== Dialog injection function(s) ===
	//====================================
	/*
	 * Making this function package private, so it can be used by dialog
	 * to spawn external dialogs. Alas, no outside entitys can make dialogs
	 * as they wish...
	 */
	Dialog injectNewDialog(CommPort cp, String foreignScreenName){
	
		String dialogName = cp.getBindName()+"~"+foreignScreenName;
		// If the port has no default binding, the lookup gives null and it is passed on as is.
		String lpBindName = (String)defaultBinds.get(cp.getBindName());
		// The same bind name is passed to the context and then loaded after the callback is bound.
		DynamicLoadLPContext lp = new DynamicLoadLPContext(lpBindName);
		Dialog foreward = new Dialog(	this, cp, lp, dialogName, 
										adminEscapeSequence, adminLineProcBindID);
		// The callback is bound before the first line processor loads, and the dialog is
		// registered only after that load, under the lock the aging loop iterates with.
		lp.bindCallback(foreward);
		lp.loadNewLineProc(lpBindName);
		synchronized(dialogs){ dialogs.put(dialogName, foreward); }
		return foreward;
	
	}
	//======================================
	//=== Dialog accessor for outsiders  ===
	//======================================
	Dialog dialogLookup(String name){ return (Dialog)dialogs.get(name); }
	//================
	//=== Run Main ===
	//================
	public synchronized void run(){

		while (keepGoing){
			
			try{ //check for aged dialogs
				// Each pass sleeps first, so ages advance once per second at most.
				Thread.sleep(1000);
				synchronized(dialogs){
					Iterator it = dialogs.values().iterator();
					while(it.hasNext()){
						Dialog d = (Dialog)it.next();
						// A dialog is purged only once its age is strictly greater than the
						// timeout; otherwise it is ticked.
						if (d.getAge() > timeOut){
							VerboseConsole.println(	VerboseConsole.GREEN_TEXT()+"Core"+VerboseConsole.GRAY_TEXT()+
													": Purging expired dialog.", VerboseConsole.HIGH);
							d.shutdown();
							// Removing through the iterator keeps the iteration valid while
							// entries are dropped.
							it.remove();
						}else{
							d.tickAge();
						}
					}
				}
				
			}catch(InterruptedException e){}
		}
					
		//Shutdown all Dialogs
		synchronized(dialogs){
			// Runs once the loop ends, closing every remaining dialog and emptying the map.
			Iterator it = dialogs.values().iterator();
			while(it.hasNext()){
				Dialog d = (Dialog)it.next();
				d.shutdown();
				it.remove();
			}
		}
		
	}
}
