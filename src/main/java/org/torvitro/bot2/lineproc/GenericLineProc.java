/*
 * Base for line processors: it keeps the context and remote screen name handed over by the loader,
 * takes its own bind ID from the identity, makes warnings and shutdown no-ops, and gives
 * subclasses a randomized sleep.
 */
package org.torvitro.bot2.lineproc;

import java.util.Random;

import org.torvitro.bot2.core.IM;

public abstract class GenericLineProc implements LineProc
{
	protected LineProcContext context;
	protected String remoteScreenName;
	protected String myCommLibBindID;

	private Random r = new Random( System.currentTimeMillis() );

	public void init( String screenName )
	{
		this.remoteScreenName = screenName;
	}

	public void bindContext( LineProcContext context )
	{
		this.context = context;
		String identity = context.getIdentity();
		// Takes the text before the first '~', e.g. "aim~alice" gives "aim"; if the identity has
		// no '~', substring throws.
		this.myCommLibBindID = identity.substring( 0, identity.indexOf( '~' ) );
	}

	public abstract void handleIM( IM message );

	public void handleWarn( String screenName ) {}

	public void shutdown() {}

	protected void delay( int minDelay, int maxDelay )
	{
		// Waits minDelay to minDelay + maxDelay - 1 seconds, e.g. delay(2, 5) waits 2 to 6
		// seconds; maxDelay must be positive or nextInt throws.
		int delay = minDelay + r.nextInt( maxDelay );
		try
		{
			Thread.sleep( 1000 * delay );
		}
		catch( Exception e )
		{
			//todo: some logging here?
		}
	}
}
