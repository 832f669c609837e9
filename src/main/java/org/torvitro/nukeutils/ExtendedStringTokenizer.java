package org.torvitro.nukeutils;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A StringTokenizer-like tokenizer supporting one-token look-ahead.
 */
public class ExtendedStringTokenizer {
    private StringTokenizer st;
    /**
     * The full original string, kept so that containsToken can scan every token no matter how far
     * this tokenizer has advanced.
     */
    private String str;


    /**
     * Default constructor.
     *
     * @param str String to use for the pattern
     */
    public ExtendedStringTokenizer(String str) {
        this.str = str;
        // The default StringTokenizer delimiters apply, so any run of whitespace separates tokens.
        this.st = new StringTokenizer(str);
    }

    /**
     * Number of tokens left.
     *
     * @return number of tokens left
     */
    public int countTokens() {
        return st.countTokens();
    }

    /**
     * Tells whether the end of string is reached.
     *
     * @return true if tokens are left
     */
    public boolean hasMoreTokens() {
        return st.hasMoreTokens();
    }

    /**
     * Gets next token from the string, if there is one.
     *
     * @return next token in pattern
     *
     * @throws NoSuchElementException at the end of the pattern
     */
    public String nextToken() throws NoSuchElementException {
        return st.nextToken();
    }

    /**
     * Gets next token from the string, joining a double-quoted sequence of
     * tokens into one token without the enclosing quotes.
     *
     * @return next quoted token without quotes, or the plain token if not
     *         quoted
     *
     * @throws NoSuchElementException at the end of the pattern
     */
    public String nextQuotedToken() throws NoSuchElementException {
        String tok = st.nextToken();

        if (tok.startsWith("\"")) {
            String quote = tok;

            // a lone quote character opens a quote but does not close it
            if (!quote.endsWith("\"") || quote.length() == 1) {
                while (st.hasMoreTokens()) {
                    tok = st.nextToken();

                    // Tokens are rejoined with a single space, so whitespace inside quotes
                    // collapses: "a   b" c gives a b and leaves c unread.
                    quote = quote + " " + tok;

                    if (tok.endsWith("\"")) {
                        break;
                    }
                }
            }

            // Drops the opening quote and a closing one, so a single token such as "x" comes back
            // as x, and a quote that is never closed keeps all its text.
            return quote.substring(1, (quote.length() > 1 && quote.endsWith("\""))
                                      ? quote.length() - 1 : quote.length());
        }

        return tok;
    }

    /**
     * Takes a look at the next token, without changing position.
     *
     * @return next token in pattern
     *
     * @throws NoSuchElementException at the end of the pattern
     */
    public String peekNextToken() throws NoSuchElementException {
        String next = nextToken();
        String rest = restTokens();

        // Peeking consumes the tokens and rebuilds the tokenizer from the next token plus the
        // rest. The remaining tokens and their count are unchanged, but their original spacing is
        // lost. With nothing left, nextToken throws before anything is rebuilt.
        st = new StringTokenizer(next + " " + rest);

        return next;
    }

    /**
     * Consumes all remaining tokens and returns them joined by single spaces.
     *
     * @return remaining tokens, or an empty string if none are left
     */
    public String restTokens() {
        // Leaves the tokenizer exhausted, so a later nextToken throws.
        if (st.hasMoreTokens()) {
            String rest = st.nextToken();

            while (st.hasMoreTokens()) {
                rest = rest + " " + st.nextToken();
            }

            return rest;
        }

        return "";
    }

    /**
     * Tells whether the specified token occurs.
     *
     * @param token token searched for
     *
     * @return true if token occurs
     */
    public boolean containsToken(String token) {
        // Starts from the original string, so tokens already consumed still count and quoted
        // sequences are not joined.
        StringTokenizer stTmp = new StringTokenizer(str);
        boolean found = false;

        while (stTmp.hasMoreTokens()) {
            if (stTmp.nextToken().equals(token)) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Tells whether the specified token occurs, ignoring letter case.
     *
     * @param token token searched for
     *
     * @return true if token occurs
     */
    public boolean containsTokenIgnoreCase(String token) {
        StringTokenizer stTmp = new StringTokenizer(str);
        boolean found = false;

        while (stTmp.hasMoreTokens()) {
            if (stTmp.nextToken().equalsIgnoreCase(token)) {
                found = true;
            }
        }

        return found;
    }
}
