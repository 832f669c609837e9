package org.torvitro.bot2.commlib;

import org.torvitro.bot2.core.IM;

/**
 * 
 * This is the callback interface that CommLib objects call to pass information 
 * to the CommPort controleing them. You could think of this interface as a top
 * level interface (an interface of interfaces).
 */

public interface CommLibCallback{

    /**
     * BeldaVia must have a mechanisim in their implimentation to listen for
     * incomming messages. This callback would notify the CommPort of that message.
     * @param message information about who and what the message was
     */
    void handleIM(IM message);

    /**
    * BeldaVia might encounter an error while talking with the IM network.
    * This callback notifies the CommPort in case that error is an indication
    * that the CommPort should take action.
    * @param error a string description of the error
    */
    void handleError(String error);
    	
	/**
     * BeldaVia must have a mechanisim in their implimentation to listen for
     * incomming warnings (the whole warnlevel paradime). This callback would notify the
     * CommPort of that warning.
     * @param warn the screen name of the user perpetrating the warning.
     */
	void handleWarn(String warn);
	
}
