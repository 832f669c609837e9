/*
 * Sits between a communication port and a swappable line processor: events from the port
 * (handleIM, handleWarn) go to the currently loaded LineProc, and the processor's requests
 * (sending, warnings, conversation and binding queries) go to the bound callback. loadNewLineProc
 * looks up a class path through the callback, instantiates that class, binds this context to it
 * and initializes it. bindCallback must be called before any forwarding call or load, and no
 * processor exists until loadNewLineProc succeeds.
 */
package org.torvitro.bot2.lineproc;

import java.util.Set;

import org.torvitro.bot2.core.AbsolutePathClassLoader;
import org.torvitro.bot2.core.IM;
import org.torvitro.nukeutils.VerboseConsole;

public class DynamicLoadLPContext implements LineProcContext
{
	/**
	 * Set only by bindCallback; every forwarding method and loadNewLineProc dereference it, so it
	 * must be bound first.
	 */
	private LineProcContextCallback callback;
	/**
	 * Bind ID that was current before the latest successful load; it starts equal to the default.
	 */
	private String lastLineProcID;
	private String currentLineProcID;
	/**
	 * Null until the first successful load, because the constructor loads nothing.
	 */
	private LineProc currentLineProc;


	public DynamicLoadLPContext( String defaultLibBindID )
	{
		// Both IDs start at the default bind ID, so lastLoadedLineProc returns it until a load
		// succeeds, even though no processor has been created yet.
		this.currentLineProcID = defaultLibBindID;
		this.lastLineProcID = defaultLibBindID;
	}

	public void bindCallback( LineProcContextCallback callback )
	{
		this.callback = callback;
	}


	//------------------------------------------------------------------
	// Methods triggered by calls from LineProc (implementations of LineProcContext)
	//------------------------------------------------------------------

	public void sendIM( IM message )
	{
		this.callback.sendIM( message );
	}
	
	public void sendWarning( String screenName, boolean anonymous )
	{
		this.callback.sendWarning( screenName, anonymous );
	}

	//------------------------------------------------------------------
	// Methods triggered by calls from CommPort, forwarded to the loaded LineProc
	//------------------------------------------------------------------


	public void handleIM( IM message )
	{
		// When nothing is loaded, the event is dropped and a critical message is logged instead of
		// throwing.
		if( this.currentLineProc != null )
		{
			this.currentLineProc.handleIM( message );
		}
		else
		{
			VerboseConsole.println( VerboseConsole.RED_TEXT() + "LineProc" + VerboseConsole.GRAY_TEXT() + ": Failed to process incomming IM. No loaded line processor!", VerboseConsole.CRITICAL );
		}
	}

	public void handleWarn( String screenName )
	{
		if( this.currentLineProc != null )
		{
			this.currentLineProc.handleWarn( screenName );
		}
		else
		{
			VerboseConsole.println( VerboseConsole.RED_TEXT() + "LineProc" + VerboseConsole.GRAY_TEXT() + ": Failed to process incomming warning. No loaded line processor!", VerboseConsole.CRITICAL );
		}
	}

	//------------------------------------------------------------------
	// Internal callback methods providing CommPort information to LineProc objects (implementations of LineProcContext)
	//------------------------------------------------------------------

	public boolean loadNewLineProc( String lineProcBindID )
	{
		// The callback maps the bind ID to a class path; null means there is no binding and leads
		// to the else branch.
		String libPath = this.callback.getLineProcLibPath( lineProcBindID );

		if( libPath != null )
		{
			AbsolutePathClassLoader apcl = new AbsolutePathClassLoader();
			try
			{
				// A missing class, a class that is not a LineProc (the cast) or no usable no-arg
				// constructor throws here and ends in the catch below, which returns false.
				LineProc loaded = (LineProc) apcl.loadClass( libPath ).newInstance();
				// Shutdown the current line processor
				if( this.currentLineProc != null )
				{
					// The old processor is shut down only once the new class is loaded, so a
					// failed load leaves it current. If anything below throws, the IDs stay
					// unchanged.
					this.currentLineProc.shutdown();
				}
				this.currentLineProc = loaded;
				// Binding comes before init so the processor can already use this context while
				// initializing; init receives the screen name derived from the identity.
				this.currentLineProc.bindContext( this );
				this.currentLineProc.init( getRemoteScreenName() );
				// Example: starting from default "d", loading "x" gives last = "d" and current =
				// "x"; loading "y" next gives last = "x" and current = "y".
				this.lastLineProcID = this.currentLineProcID;
				this.currentLineProcID = lineProcBindID;

				// All good... Let's log it.
				VerboseConsole.println( VerboseConsole.BLUE_TEXT() + "LineProc" + VerboseConsole.GRAY_TEXT() + ": Line Processor " + libPath + " loaded by " + this.callback.getIdentity(), VerboseConsole.LOW );
				return true;
			}
			catch( Exception e )
			{
				VerboseConsole.println( VerboseConsole.RED_TEXT() + "LineProc" + VerboseConsole.GRAY_TEXT() + ": Failed to load line processor!: " + libPath, VerboseConsole.CRITICAL );
				return false;
			}
		}
		else
		{
			VerboseConsole.println( VerboseConsole.RED_TEXT() + "LineProc" + VerboseConsole.GRAY_TEXT() + ": Could not find " + lineProcBindID + " in LineProc bindings!", VerboseConsole.CRITICAL );
			return false;
		}
	}

	public boolean loadNewLineProcOnPeer( String dialogID, String lineProcBindID )
	{
		return this.callback.loadNewLineProcOnPeer( dialogID, lineProcBindID );
	}

	public String lastLoadedLineProc()
	{
		return this.lastLineProcID;
	}

	public String getWarningLevel()
	{
		return this.callback.getWarningLevel();
	}

	public Set getConversations()
	{
		return this.callback.getConversations();
	}

	public boolean bindConversation( String dialogID )
	{
		return this.callback.bindConversation( dialogID );
	}

	public boolean unbindConversation( String dialogID )
	{
		return this.callback.unbindConversation( dialogID );
	}

	public String getIdentity()
	{
		return this.callback.getIdentity();
	}

	public String getRemoteScreenName()
	{
		String sn = this.callback.getIdentity();
		// Takes the text after the last '~', e.g. "aim~bot~alice" gives "alice"; with no '~',
		// lastIndexOf returns -1 and the whole identity is returned.
		return sn.substring( sn.lastIndexOf( '~' ) + 1 );
	}

	public void shutdown()
	{
		// The processor is shut down, but the reference is kept, so currentLineProc stays non-null
		// afterwards.
		if( this.currentLineProc != null )
		{
			VerboseConsole.println( VerboseConsole.BLUE_TEXT() + "LineProc" + VerboseConsole.GRAY_TEXT() + ": Shutting down LineProc.", VerboseConsole.LOW );
			this.currentLineProc.shutdown();
		}
		else
		{
			VerboseConsole.println( VerboseConsole.RED_TEXT() + "LineProc" + VerboseConsole.GRAY_TEXT() + ": Cannot shut down LineProc. No LineProc loaded!", VerboseConsole.CRITICAL );
		}
	}

	public Set getComPortBindIDs()
	{
		return this.callback.getComPortBindIDs();
	}

	public Set getLineProcBindIDs()
	{
		return this.callback.getLineProcBindIDs();
	}

	public void initiateConversation( String commPortBindID, String remoteScreenName, String salutation )
	{
		this.callback.initiateConversation( commPortBindID, remoteScreenName, salutation );
	}

	public void interject( String dialogID, String interjection )
	{
		this.callback.interject( dialogID, interjection );
	}
}
