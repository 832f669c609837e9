/*
 * Operations the host supplies to DynamicLoadLPContext, which forwards most processor requests
 * here unchanged; the context itself adds only class loading and deriving the remote screen name.
 */
package org.torvitro.bot2.lineproc;

import java.util.Set;

import org.torvitro.bot2.core.IM;

public interface LineProcContextCallback
{
	public void sendIM( IM message );

	public void sendWarning( String remoteScreenName, boolean anonymous );

	public String getWarningLevel();

	/**
	 * Expected to contain '~': the context takes the text after the last '~' as the remote screen
	 * name, and GenericLineProc takes the text before the first '~' as its bind ID.
	 */
	public String getIdentity();

	public Set getConversations();

	public boolean bindConversation( String dialogID );

	public boolean unbindConversation( String dialogID );

	public Set getComPortBindIDs();

	public Set getLineProcBindIDs();

	/**
	 * Returning null makes loadNewLineProc log a missing binding and return false.
	 */
	public String getLineProcLibPath( String lineProcBindID );

	public void initiateConversation( String commPortBindID, String remoteScreenName, String salutation );

	public void interject( String dialogID, String interjection );

	public boolean loadNewLineProcOnPeer( String dialogID, String lineProcBindID );
}
