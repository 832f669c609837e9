/*
 * Stand-in for the outside txml library, which no registry serves: only the members Bot2 calls.
 */
package org.txml;

/**
 * Reads the trimmed texts of the nodes a path selects (see XMLNode.select).
 */
public class XMLUtil {
	public static String selectOneValue(XMLNode tree, String path) {
		XMLNode matched = tree.select(path);
		return matched == null ? null : matched.getNode(0).text.toString().trim();
	}

	public static String[] selectAllValues(XMLNode tree, String path) {
		XMLNode matched = tree.select(path);
		if (matched == null) {
			return new String[0];
		}
		String[] values = new String[matched.getNodeCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = matched.getNode(i).text.toString().trim();
		}
		return values;
	}
}
