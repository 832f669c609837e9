/*
 * Stand-in for the outside txml library, which no registry serves: only the members Bot2 calls.
 */
package org.txml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Parses the tag-only text that XmlToTxmlInputStream produces: elements and their text, no
 * attributes, comments or declarations.
 */
public class XMLParser {
	public static XMLNode parse(InputStream in) throws IOException {
		StringBuffer doc = new StringBuffer();
		Reader r = new InputStreamReader(in, "UTF-8");
		int ch;
		while ((ch = r.read()) != -1) {
			doc.append((char) ch);
		}
		r.close();

		XMLNode root = null;
		Deque<XMLNode> open = new ArrayDeque<XMLNode>();
		int i = 0;
		while (i < doc.length()) {
			if (doc.charAt(i) == '<') {
				int end = doc.indexOf(">", i);
				if (end < 0) {
					throw new XMLSyntaxError("Unterminated tag at character " + i);
				}
				String tag = doc.substring(i + 1, end).trim();
				if (tag.startsWith("/")) {
					String name = tag.substring(1).trim();
					if (open.isEmpty() || !open.peek().name.equals(name)) {
						throw new XMLSyntaxError("Closing tag </" + name + "> does not match "
								+ (open.isEmpty() ? "any open element" : "<" + open.peek().name + ">"));
					}
					open.pop();
				} else {
					XMLNode node = new XMLNode(tag);
					if (!open.isEmpty()) {
						open.peek().children.add(node);
					} else if (root == null) {
						root = node;
					} else {
						throw new XMLSyntaxError("Second root element <" + tag + ">");
					}
					open.push(node);
				}
				i = end + 1;
			} else {
				int end = doc.indexOf("<", i);
				if (end < 0) {
					end = doc.length();
				}
				String text = doc.substring(i, end);
				if (!open.isEmpty()) {
					open.peek().text.append(text);
				} else if (text.trim().length() > 0) {
					throw new XMLSyntaxError("Text outside the root element: " + text.trim());
				}
				i = end;
			}
		}
		if (!open.isEmpty()) {
			throw new XMLSyntaxError("Unclosed element <" + open.peek().name + ">");
		}
		if (root == null) {
			throw new XMLSyntaxError("No root element");
		}
		return root;
	}
}
