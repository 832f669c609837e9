/*
 * Services a line processor may call: sending messages and warnings, querying identity, warning
 * level and conversations, starting or joining dialogs, and swapping processors locally or on a
 * peer.
 */
package org.torvitro.bot2.lineproc;

import java.util.Set;

import org.torvitro.bot2.core.IM;

public interface LineProcContext
{
	public void sendIM( IM message );

	public void sendWarning( String screenName, boolean anonymous );

	public String getWarningLevel();

	public String getIdentity();

	public String getRemoteScreenName();

	public Set getConversations();

	public boolean bindConversation( String dialogID );

	public boolean unbindConversation( String dialogID );

	/**
	 * DynamicLoadLPContext treats this argument as a bind ID and resolves it to a class path
	 * through its callback.
	 */
	public boolean loadNewLineProc( String libPath );

	public boolean loadNewLineProcOnPeer( String dialogID, String libPath );

	public String lastLoadedLineProc();

	public Set getComPortBindIDs();

	public Set getLineProcBindIDs();

	public void initiateConversation( String commPortBindID, String remoteScreenName, String salutation );

	public void interject( String dialogID, String interjection );
}
