/*
 * Rewrites XML-style markup into a simpler form with elements only, then serves the result as an
 * input stream. The constructor reads the whole source to its end. It moves each tag's quoted
 * attributes into child elements placed right after the opening tag, drops tags that start with ?
 * or !, and copies text outside tags unchanged, then closes the source. Every read, skip, mark and
 * availability call then goes to the in-memory buffer. For example, <a x="1">t</a> becomes
 * <a><x>1</x>t</a>.
 */
package org.torvitro.nukeutils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Class from XML to "pseudo" XML
 */

public class XmlToTxmlInputStream extends InputStream {
    private ByteArrayInputStream buf;

    public XmlToTxmlInputStream(InputStream in) throws IOException {
        int ch;
        StringBuffer comp = new StringBuffer();
        boolean inTag = false;
        boolean inMetadata = false;
        boolean inAttrib = false;
        boolean inSQuot = false;
        boolean inDQuot = false;
        StringBuffer tagName = new StringBuffer();
        StringBuffer attribName = new StringBuffer();
        StringBuffer quotStr = new StringBuffer();
        // Attributes are queued as finished <name>value</name> strings and written in their
        // original order when the tag ends.
        LinkedList attribQueue = new LinkedList();
        // Counts the < characters seen inside a ? or ! tag, so nested brackets, as in <!DOCTYPE d
        // [<!ENTITY e 'v'>]>, each need their own > before the outer > ends the skip.
        int commentSkipCount = 0;

        while ((ch = in.read()) != -1) {
            if (!inTag) {
                if (ch == '<') {
                    inTag = true;
                } else {
                    comp.append((char) ch);
                }
            } else if (inMetadata && ((ch != '<') && (ch != '>'))) {
                // skip
            } else if (inMetadata && (ch == '>')) {
                if (commentSkipCount == 0) {
                    inMetadata = false;
                    inTag = false;
                } else {
                    commentSkipCount--;
                }
            } else if (inMetadata && (ch == '<')) {
                commentSkipCount++;

                // skip
            } else if (inAttrib && (ch == '=')) {
                inAttrib = false;
            } else if (inAttrib && (ch != '>') && (ch != '/')) {
                // A > or / in an attribute position, as in <a > or <c />, is handled as if it
                // followed the name directly.
                attribName.append((char) ch);
            } else if (!inSQuot && !inDQuot && ((ch == '?') || (ch == '!'))) {
                // Checked only outside quotes and attribute names, so a ? or ! inside a value
                // stays part of that value.
                inMetadata = true;
            } else if (!inSQuot && !inDQuot && (ch == '"')) {
                inDQuot = true;
            } else if ((inDQuot && (ch == '"')) || (inSQuot && (ch == '\''))) {
                // Only the matching quote gets here, so a double quote inside a single-quoted
                // value, or the reverse, is kept as text.
                inSQuot = false;
                inDQuot = false;

                // The trim removes the whitespace that started the attribute name.
                attribQueue.addLast("<" + attribName.toString().trim() + ">" + quotStr +
                        "</" + attribName.toString().trim() + ">");
                attribName = new StringBuffer();
                quotStr = new StringBuffer();
            }

            else if (!inSQuot && !inDQuot && (ch == '\'')) {
                inSQuot = true;
            } else if (inSQuot || inDQuot) {
                quotStr.append((char) ch);
            } else if (Character.isWhitespace((char) ch)) {
                // Any whitespace starts an attribute name; more of it goes into the name and is
                // removed by trim.
                inAttrib = true;
            } else if (ch == '>') {
                // An empty name here means a self-closing slash already wrote the tag, so only the
                // tag state is reset; a closing tag such as </a> arrives with the name /a and is
                // written back as is.
                if (tagName.length() != 0) {
                    comp.append("<" + tagName.toString().trim() + ">");

                    while (attribQueue.size() != 0) {
                        comp.append(attribQueue.removeFirst());
                    }

                    tagName = new StringBuffer();
                    attribQueue.clear();
                }

                inTag = false;
                inAttrib = false;
            }

            else if (ch == '/') {
                // A slash before any name marks a closing tag and is kept in the name.
                if (tagName.length() == 0) {
                    tagName.append('/');
                } else {
                    // A slash after a name closes the tag itself: <b y='2'/> or <b y='2' />
                    // becomes <b><y>2</y></b>, and the following > only ends the tag.
                    comp.append("<" + tagName.toString().trim() + ">");

                    while (attribQueue.size() != 0) {
                        comp.append(attribQueue.removeFirst());
                    }

                    comp.append("</" + tagName.toString().trim() + ">");

                    attribQueue.clear();
                    tagName = new StringBuffer();
                }
            } else {
                tagName.append((char) ch);
            }
        }

        // Each char holds one input byte, so ISO-8859-1 gives back the bytes as they were read.
        buf = new ByteArrayInputStream(comp.toString().getBytes("ISO-8859-1"));

        // The source has been read to its end, so the caller's stream has nothing left once
        // construction finishes.
        in.close();
    }

    public int available() throws IOException {
        return buf.available();
    }

    public void close() throws IOException {
        buf.close();
    }

    public synchronized void mark(int readlimit) {
        buf.mark(readlimit);
    }

    public boolean markSupported() {
        return buf.markSupported();
    }

    /**
     * Returns -1 once the converted text is used up.
     */
    public int read() throws IOException {
        return buf.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return buf.read(b, off, len);
    }

    public int read(byte[] b) throws IOException {
        return buf.read(b);
    }

    public synchronized void reset() throws IOException {
        buf.reset();
    }

    public long skip(long n) throws IOException {
        return buf.skip(n);
    }
}
