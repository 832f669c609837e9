package org.torvitro.bot2.commlib;

import org.torvitro.bot2.core.IM;

/**
 * 
 * this is the CommLib interface. It outlines what methods any CommLib class
 * must contain. By using this interface as a superclass Bot2 can load any
 * CommLib implimentation without having to know details about the specific
 * implimentation.
 */
public interface CommLib{    
    /**
     * sets the callback object for this commlib to use. This allows for
     * the CommLibCallback interface to be loaded through an external file
     * (dynamicaly). 
     * @param cb the commlib callback object to use
     */
	void bindCallback(CommLibCallback cb);
	
	/**
     * this is used to connect a commlib to its IM network. after this
     * call is made, the commlib will be used until disconnect is called.
     * @param loggin the username to use
     * @param password the password to use
     * @return true if the connection to the IM server succeeded
	 */
	boolean connect(String loggin, String password);
	
	/**
	 * this is the disconnect method of the commlib interface. once called
	 * the commlib is disconnected from its IM network.
	 */
	void disconnect(); 
	
	/**
	 * this is the sendMessage method for the commlib interface. it is 
	 * used to send a message to the user over the IM network.
	 * @param message the information regarding who to send to and the msg.
	 */ 
	void sendMessage(IM message);
	
	/**
	 * this method is used to send warnings to the IM network.
	 * @param screenName the screen name to warn
	 * @param anonymous the intensity of the warning, true is anonymous.
	 */
	void sendWarning(String screenName,boolean anonymous);
	
	/**
	 * every commlib keeps track of its current warning level. This is
	 * used by lineproc implimentations to decide if a user shall be punished or not.
	 * @return the current warning level
	 */
	String getWarningLevel();
	
	/**
	 * this identifies the protocal type this commlib connects to.
	 * returns a string, examples can be seen in other beldavia.
	 * @return a String that identifies the network type.
	 */
	String identifyProtocal();
	/**
	 * this is the ping method of the comlib interface. it's purpose
	 * is to send an IM or other kind of ping incase the IM network times
	 * out inactive users.
	 */
	void doPing();
}
