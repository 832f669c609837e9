/*
 * Runs one conversation between a comm port and one remote screen name. Incoming messages and
 * warnings are logged, echoed to any observing dialogs, checked for the admin escape, and then
 * handed to a per-dialog background thread that feeds the line processor; replies come back
 * through sendIM. Dialogs can observe each other, so traffic in one is relayed as text to
 * another's remote user. The manager ticks the age once per pass and purges a dialog when it grows
 * too old; any message in or out resets it. shutdown detaches observers, drops the port, then
 * stops the line processor and the thread.
 */
package org.torvitro.bot2.core;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.torvitro.bot2.commlib.CommPort;
import org.torvitro.bot2.lineproc.DynamicLoadLPContext;
import org.torvitro.bot2.lineproc.LineProcContextCallback;
import org.torvitro.nukeutils.Log;
import org.torvitro.nukeutils.VerboseConsole;

/*
 * Dialog is an observable, since multiple dialogs are 
 * allowed to observe eachover (see bindConversation)
 */

public class Dialog extends Observable implements LineProcContextCallback, Observer{
	
	 private DialogManager manager;
	 private CommPort comm;
	 private DynamicLoadLPContext lineProc;
	 /**
	  * Built by the manager as "portBindName~screenName"; the remote screen name is taken back out
	  * of it.
	  */
	 private String identity;
	 /**
	  * Passes of the manager's aging loop since the last message received or sent.
	  */
	 private int age;
	 private Log log;
	 private String adminEscapeSequence;
	 private String adminLineProcBindID;
	 private MessageThread mt = null;
	
	public Dialog(	DialogManager manager, CommPort comm, 
					DynamicLoadLPContext lineProc, String identity,
					String adminEscapeSequence, String adminLineProcBindID){
		
		this.manager = manager;
		this.comm = comm;
		this.lineProc = lineProc;
		this.identity = identity;
		this.adminEscapeSequence = adminEscapeSequence;
		this.adminLineProcBindID = adminLineProcBindID;
		this.age = 0;
		this.log = new Log(identity+".botlog");
		// MessageThread starts itself in its constructor, so the dialog already has a live worker
		// when the constructor returns.
		this.mt = new MessageThread(this);
		
	}
	
	//==========================================================
	//=== Communication port receivers (redircted messages)  ===
	//==========================================================
	public void handleIM(IM message){

		// Any incoming message keeps the dialog from being purged.
		age = 0;
		log.logEntry(message.screenName+"\t\t"+message.message);
		VerboseConsole.println(	VerboseConsole.CYAN_TEXT() + identity + VerboseConsole.BOLD_ON() + 
								VerboseConsole.BROWN_TEXT() + " <<< " + VerboseConsole.BOLD_OFF() + 
								VerboseConsole.MAGENTA_TEXT() + message.message + VerboseConsole.GRAY_TEXT(), VerboseConsole.MEDIUM);
		//NOTIFY OBSERVERS
		String redirect = identity+" :: (rec) "+message.message;
		// Observable only notifies after setChanged, so each notification needs it first.
		this.setChanged();
		this.notifyObservers(redirect);
		//=========================
		//=== Check Admin Mode: ===
		//=========================
		if (!adminEscapeSequence.equals("") && message.message.equals(adminEscapeSequence)){
			if (lineProc.loadNewLineProc(adminLineProcBindID)){
				log.logEntry("*** Entering Admin Mode ***");
				return;
			}else{
				comm.sendMessage(new IM(getRemoteScreenName(), 
										"Failed to load administrative line processor."));
			}
		}
		//======================================
		//=== If we are not admin, do normal ===
		//======================================
		//run handleIM in message handling thread
		mt.handleIM(message);
		
	}
	public void handleWarn(String screenName){
		
		log.logEntry(screenName+"\t\t"+"***WARN***");
		VerboseConsole.println(	VerboseConsole.CYAN_TEXT() + identity + VerboseConsole.BOLD_ON() + 
								VerboseConsole.BROWN_TEXT() + " <<< " + VerboseConsole.BOLD_OFF() + 
								VerboseConsole.RED_TEXT() + "***WARN***" + VerboseConsole.GRAY_TEXT(), VerboseConsole.MEDIUM);
		//NOTIFY OBSERVERS
		String redirect = identity+" :: (rec) ***WARN***";
		this.setChanged();
		this.notifyObservers(redirect);
		// Warnings go through the same single-slot hand-off as messages.
		mt.handleWarn(screenName);
	}
	
	//======================================================
	//=== The rest are defined pass thru's to the patch  ===
	//======================================================
	public Set getConversations(){ return manager.getConversations(); }
	public String getIdentity(){ return identity; }
	public String getWarningLevel(){ return comm.getWarningLevel(); }
	/**
	 * Both this and sendWarning notify observers with "(snd)" lines, but only this one resets the
	 * age.
	 */
	public void sendIM(IM message){
		// After shutdown there is no port left; a late reply from the line processor is dropped.
		if (comm == null) return;
		age = 0;
		log.logEntry(comm.getName()+"\t\t"+message.message);
		VerboseConsole.println(	VerboseConsole.CYAN_TEXT() + identity + VerboseConsole.BOLD_ON() + 
								VerboseConsole.BROWN_TEXT() + " >>> " + VerboseConsole.BOLD_OFF() + 
								VerboseConsole.MAGENTA_TEXT() + message.message + VerboseConsole.GRAY_TEXT(), VerboseConsole.MEDIUM);
		//NOTIFY OBSERVERS
		String redirect = identity+" :: (snd) "+message.message;
		this.setChanged();
		this.notifyObservers(redirect);
		//NOTIFY COMM OBJECT
		comm.sendMessage(message);
	}	
	public void sendWarning(String screenName, boolean anonymous){
		if (comm == null) return;
		String redirect = identity+" :: (snd) ***WARN***";
		VerboseConsole.println(	VerboseConsole.CYAN_TEXT() + identity + VerboseConsole.BOLD_ON() + 
								VerboseConsole.BROWN_TEXT() + " >>> " + VerboseConsole.BOLD_OFF() + 
								VerboseConsole.RED_TEXT() + "***WARN***" + VerboseConsole.GRAY_TEXT(), VerboseConsole.MEDIUM);
		//NOTIFY OBSERVERS
		this.setChanged();
		this.notifyObservers(redirect);
		//NOTIFY COMM OBJECT
		if (anonymous){
			log.logEntry(comm.getName()+"\t\t***ANONYMOUS WARN***");
		}else{
			log.logEntry(comm.getName()+"\t\t***WARN***");
		}
		comm.sendWarning(screenName, anonymous);
	}
	/**
	 * This dialog becomes an observer of the peer, so each line the peer notifies is sent to this
	 * dialog's remote user. Example: peer "aim~alice" receives "hi", and this remote user gets
	 * "aim~alice :: (rec) hi".
	 */
	public boolean bindConversation(String dialogID){
		
		Dialog peer = manager.dialogLookup(dialogID);
		if (peer != null){
			peer.addObserver(this);
			VerboseConsole.println(	VerboseConsole.BLUE_TEXT()+"Dialog"+VerboseConsole.GRAY_TEXT()+": "+ 
									identity +" ===> "+ dialogID, VerboseConsole.LOW);
			return true;
		}else{
			return false;
		}
	}
	public boolean unbindConversation(String dialogID){
		
		Dialog peer = manager.dialogLookup(dialogID);
		if (peer != null){
			peer.deleteObserver(this);
			VerboseConsole.println(	VerboseConsole.BLUE_TEXT()+"Dialog"+VerboseConsole.GRAY_TEXT()+": "+
									identity +" =x=> "+ dialogID, VerboseConsole.LOW);
			return true;
		}else{
			return false;
		}
	}
	public void tickAge(){ age++; } //increases the age by one
	public int getAge(){ return age; }
	/**
	 * The port reference is cleared before the line processor stops, so a reply it makes while
	 * stopping is dropped by sendIM.
	 */
	public void shutdown(){
		//Cleanup
		deleteObservers(); //observable action
		// Unbinds from every conversation the manager holds, including itself; names with no
		// dialog simply return false.
		Iterator it = manager.getConversations().iterator();
		while (it.hasNext()){
			String peer = (String)it.next();
			unbindConversation(peer);
		}
		//Cleanup continued 
		comm = null; //remove comport refrence
		lineProc.shutdown(); lineProc = null;
		// After this wakes the worker, it sees keepGoing false and the cleared lineProc, and exits
		// without handling anything.
		mt.shutdown();
		log.close();
	}	
	/**
	 * Receives a peer's notification string and sends it verbatim to this dialog's remote user.
	 */
	public void update(Observable o, Object arg){
		VerboseConsole.println(	VerboseConsole.BLUE_TEXT()+"Dialog"+VerboseConsole.GRAY_TEXT()+
								": Redirecting message to "+getRemoteScreenName(), VerboseConsole.LOW);
		comm.sendMessage(new IM(getRemoteScreenName(), (String)arg));
	}
	/**
	 * Example: identity "aim~bob" yields "bob"; with no '~' the whole identity is returned.
	 */
	private String getRemoteScreenName(){ return identity.substring(identity.lastIndexOf('~')+1); }
	//=================================
	//=== Super class overrides      ===
	//=================================
	public synchronized void addObserver(Observer o){ 
		super.addObserver(o); 
		// The cast means any observer added here must be a Dialog.
		log.logEntry("Adding observer: "+((Dialog)o).getIdentity()); 
	}
	public synchronized void deleteObserver(Observer o){ 
		super.deleteObserver(o); 
		log.logEntry("Removing observer: "+((Dialog)o).getIdentity()); 
	}

	//==================================================================
	//=== Administrative functions (accessable via regular perms)    ===
	//==================================================================
	public Set getComPortBindIDs(){
		return manager.getCommPortBindIDs();
	}
	public Set getLineProcBindIDs(){
		return manager.getLineProcBindIDs();
	}
	/**
	 * An unknown port ID does nothing. The salutation goes through the dialog's sendIM, so it is
	 * logged there; a dialog that already exists is used instead of a new one.
	 */
	public void initiateConversation(	String commPortBindID, 
										String remoteScreenName, 
										String salutation){

		CommPort cp = manager.commPortLookup(commPortBindID);
		IM message = new IM(remoteScreenName, salutation);
		if (cp != null){
			// The key matches the manager's "portBindName~screenName" naming, so an existing
			// conversation is found.
			Dialog foreward = manager.dialogLookup(commPortBindID+"~"+remoteScreenName);
			if (foreward == null) foreward = manager.injectNewDialog(cp, remoteScreenName);
			foreward.sendIM(message);
		}
		
	}
	/**
	 * The peer sends the text straight through its port, so it is not logged, not seen by
	 * observers and does not reset the peer's age.
	 */
	public void interject(String dialogID, String interjection){
		Dialog peer = manager.dialogLookup(dialogID);
		if (peer != null){
			peer.handleInterjection(interjection);
		}
	}
	void handleInterjection(String interjection){
		comm.sendMessage(new IM(getRemoteScreenName(), interjection));
	}
	public String getLineProcLibPath(String lineProcBindID){
		return manager.lineProcLookup(lineProcBindID);
	}
	/**
	 * Returns the peer's load result, or false when no dialog has that ID.
	 */
	public boolean loadNewLineProcOnPeer(String dialogID, String lineProcBindID){
		Dialog peer = manager.dialogLookup(dialogID);
		if (peer != null){
			return peer.handleLoadNewLineProcOnPeer(lineProcBindID);
		}else{
			return false;
		}
	}
	boolean handleLoadNewLineProcOnPeer(String lineProcBindID){
		return lineProc.loadNewLineProc(lineProcBindID);
	}

	//=====================================================================
	//=== Thread that hands received messages to the line processor     ===
	//=====================================================================
	private static class MessageThread extends Thread{
		
		/**
		 * Single-slot hand-off. q holds the latest IM, or a String screen name for a warning, until
		 * the thread takes it.
		 */
		Object q;
		/**
		 * Used only for wait and notify between the dialog's callers and the worker.
		 */
		Object lock;
		/**
		 * True while the worker is handling a message; during that time new messages and warnings
		 * are not stored and are ignored.
		 */
		boolean buisy;
		boolean keepGoing;
		final Dialog dialog;
		
		public MessageThread(Dialog dialog){
			
			super(dialog.getIdentity()+" message thread");
			this.dialog = dialog;
			lock = new Object();
			buisy = false;
			keepGoing = true;
			start();
			
		}
		
		/**
		 * If the worker has not yet taken q, a newer message replaces it, so only the latest is
		 * kept.
		 */
		public void handleIM(IM message){
			if (!buisy){
				q = message;
				synchronized(lock){
					lock.notify();
				}
			}
		}
		public void handleWarn(String screenName){
			if (!buisy){
				q = screenName;
				synchronized(lock){
					lock.notify();
				}
			}
		}
		/**
		 * The notify wakes a waiting worker so it can see keepGoing false and leave its loop.
		 */
		public void shutdown(){
			keepGoing = false;
			synchronized(lock){
				lock.notify();
			}
		}
		
		public void run(){
			
			while(keepGoing){
			
				buisy = false;
				// waiting to recieve message...
				// A message handed over before this thread waits is still in q, so it is not lost.
				try{ synchronized(lock){ if (q == null) lock.wait(); } }catch(Exception e){}
				buisy = true;
				// attempting to do handleIM()...
				DynamicLoadLPContext lp = dialog.lineProc;
				// lineProc is cleared by Dialog.shutdown, so nothing is handed on after shutdown.
				if (keepGoing && lp != null){
					// q is cleared when taken, so the next pass waits unless a new message arrived
					// meanwhile.
					Object m = q; q = null;
					if (m instanceof IM){
						lp.handleIM((IM)m);
					}else{
						lp.handleWarn((String)m);
					}
				}
				
			}
			
		}
		
	}
	
}
