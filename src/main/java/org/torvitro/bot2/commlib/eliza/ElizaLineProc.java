/*
 * Configures an Eliza-backed chat responder from conf/ElizaConf.xml, keeping the field defaults
 * where reading fails, and builds the ElizaProc once. Incoming messages either switch the context
 * to the admin line proc, when they exactly match the escape sequence, or get a delayed Eliza
 * reply. Warnings get replies that escalate, driven by a counter shared across all senders.
 */
package org.torvitro.bot2.commlib.eliza;

import java.io.File;
import java.io.IOException;

import net.peldenex.eliza.ElizaProc;

import org.torvitro.bot2.core.IM;
import org.torvitro.bot2.lineproc.GenericLineProc;
import org.torvitro.nukeutils.VerboseConsole;
import org.torvitro.nukeutils.XmlConfManager;
import org.txml.XMLSyntaxError;

public class ElizaLineProc extends GenericLineProc {
	private ElizaProc eliza;
	private String scriptPath = "conf/ElizaScript";
	private String admin = "";
	private String escape = "#!";
	private int minDelay = 5;
	private int maxDelay = 10;
	/**
	 * Counts warnings from every screen name together and is never reset in this class, so one
	 * sender's earlier warnings raise the response to the next sender.
	 */
	private int warnCount = 0;
	
	public ElizaLineProc() {
		File conf = new File("conf/ElizaConf.xml");
		if (conf.exists()) {
			try {
				XmlConfManager root = new XmlConfManager(conf);
				// Fields are assigned in order, so a failure part way keeps the earlier values: a
				// non-numeric MinResponseDelaySecs leaves scriptPath, admin and escape from the
				// file but both delays at 5 and 10.
				scriptPath = root.getOneConfString("/Eliza/ScriptPath");
				admin = root.getOneConfString("/Eliza/AdminLineProcBindName");
				escape = root.getOneConfString("/Eliza/AdminEscapeSequence");
				minDelay = Integer.parseInt(root.getOneConfString("/Eliza/MinResponseDelaySecs"));
				maxDelay = Integer.parseInt(root.getOneConfString("/Eliza/MaxResponseDelaySecs"));
			} catch (XMLSyntaxError e) {
				VerboseConsole.println("ElizaLineProc: Error parsing ElizaConf.xml! Using default configuration.", VerboseConsole.CRITICAL);
			} catch (IOException e) {
				VerboseConsole.println("ElizaLineProc: Error loading ElizaConf.xml! Using default configuration.", VerboseConsole.CRITICAL);
			} catch (NumberFormatException e) {
				VerboseConsole.println("ElizaLineProc: Error parsing ElizaConf.xml! Using default configuration.", VerboseConsole.CRITICAL);
			}
		} else
			VerboseConsole.println("ElizaLineProc: ElizaConf.xml does not exist! Using default configuration.", VerboseConsole.CRITICAL);
		eliza = new ElizaProc(scriptPath);
	}

	public void handleIM(IM message) {
		// The match is exact and case-sensitive, so "#! " with a trailing space goes to Eliza
		// instead.
		if (message.message.equals(escape)) {
			if (context.loadNewLineProc(admin))
				context.sendIM(new IM(message.screenName, "Admin line proc loaded."));
			else
				context.sendIM(new IM(message.screenName, "Failed to load admin line proc! Check configuration."));					
		} else {
			delay(minDelay, maxDelay);	
			context.sendIM(new IM(message.screenName, eliza.mutate(message.message)));
		}
	}

	public void handleWarn(String screenName) {
		warnCount++;
		delay(minDelay, maxDelay);
		// The first warning gets a message only, the second a message plus sendWarning with true,
		// and the third and every later one sendWarning with false.
		if (warnCount == 1)
			context.sendIM(new IM(screenName, "Now that wasn't very nice. :("));
		else if (warnCount == 2) {
			context.sendIM(new IM(screenName, "Cut that out!"));
			context.sendWarning(screenName, true);			
		} else {
			context.sendIM(new IM(screenName, "HEY!"));
			context.sendWarning(screenName, false);	
		}
	}
}
