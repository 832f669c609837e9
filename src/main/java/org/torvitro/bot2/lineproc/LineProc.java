/*
 * Contract for a pluggable processor: the loader calls bindContext and then init, forwards
 * incoming messages and warnings, and calls shutdown before replacing it.
 */
package org.torvitro.bot2.lineproc;

import org.torvitro.bot2.core.IM;

public interface LineProc
{
	public void init( String screenName );

	public void bindContext( LineProcContext context );

	public void handleIM( IM message );

	public void handleWarn( String screenName );

	public void shutdown();
}
