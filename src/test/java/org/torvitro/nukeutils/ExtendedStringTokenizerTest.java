/*
 * Checks nextQuotedToken. A quoted run with spaces comes back as one token without its quotes. An
 * unclosed quote keeps its text, and a lone quote gives an empty token.
 */
package org.torvitro.nukeutils;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExtendedStringTokenizerTest {
	@Test
	public void quotedTokensJoinAndAnUnclosedQuoteKeepsItsText() {
		assertEquals("", new ExtendedStringTokenizer("\"").nextQuotedToken());
		ExtendedStringTokenizer st = new ExtendedStringTokenizer("\"a b\" c \"d e");
		assertEquals("a b", st.nextQuotedToken());
		assertEquals("c", st.nextQuotedToken());
		assertEquals("d e", st.nextQuotedToken());
	}
}
