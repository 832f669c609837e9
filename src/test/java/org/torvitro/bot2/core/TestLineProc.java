/*
 * Reads the first word of each IM as a command and turns load, long, initiate, bind and interject
 * into calls on the context inherited from GenericLineProc. Any other line is echoed back with the
 * dialog identity and the last loaded processor. Every branch sends exactly one reply to the
 * sender, including initiate and interject.
 */
package org.torvitro.bot2.core;

import org.torvitro.bot2.lineproc.GenericLineProc;
import org.torvitro.nukeutils.ExtendedStringTokenizer;

/**
 * A line processor for the tests: echoes, and turns commands into LineProcContext calls.
 */
public class TestLineProc extends GenericLineProc {
	public void handleIM(IM message) {
		ExtendedStringTokenizer st = new ExtendedStringTokenizer(message.message);
		String cmd = st.hasMoreTokens() ? st.nextToken() : "";
		String reply;
		if (cmd.equals("load")) {
			// String concatenation evaluates loadNewLineProc before lastLoadedLineProc, so the
			// second call sees the state after the load.
			reply = "loaded " + context.loadNewLineProc(st.nextToken()) + " last=" + context.lastLoadedLineProc();
		} else if (cmd.equals("long")) {
			StringBuffer sb = new StringBuffer();
			int length = Integer.parseInt(st.nextToken());
			// Appends "wordN " until the length is reached, so the text can run a few characters
			// past it and always ends with a space.
			for (int i = 0; sb.length() < length; i++) {
				sb.append("word").append(i).append(' ');
			}
			reply = sb.toString();
		} else if (cmd.equals("initiate")) {
			context.initiateConversation(st.nextToken(), st.nextToken(), st.restTokens());
			// A TreeSet copy sorts the identities, so the reply text does not depend on the order
			// the context keeps them in.
			reply = "conversations " + new java.util.TreeSet(context.getConversations());
		} else if (cmd.equals("bind")) {
			reply = "bound " + context.bindConversation(st.nextToken());
		} else if (cmd.equals("interject")) {
			context.interject(st.nextToken(), st.restTokens());
			reply = "done";
		} else {
			reply = "echo " + message.message + " from " + context.getIdentity() + " last=" + context.lastLoadedLineProc();
		}
		context.sendIM(new IM(message.screenName, reply));
	}

	public void handleWarn(String screenName) {
		// Replies with the port's level as it stands after this warning.
		context.sendIM(new IM(screenName, "warned " + context.getWarningLevel()));
	}
}
