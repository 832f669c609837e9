package org.torvitro.bot2.commlib;

import org.torvitro.bot2.core.IM;

/**
 * 
 * This is the callback interface that CommPort objects call to pass information to the
 * DialogManager class.
 */

public interface CommPortCallback{
    /**
    * When a commport recieves an IM this callback
    * gives information about that IM to the DialogManager.
    * @param message specific information about the IM including contents
    * @param conn the commport that recieved the IM
    */
    void handleIM(IM message, CommPort conn);
    
	/**
    * When a commport recieves a warning this callback
    * gives information about that warning to the DialogManager.
    * @param from the screen name of the user sending the warning
    * @param conn the commport that recieved the warning
    */
    void handleWarn(String from, CommPort conn);
}
