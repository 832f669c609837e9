/*
 * Stand-in for the outside txml library, which no registry serves: only the members Bot2 calls.
 */
package org.txml;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * One element of a tag-only document: its name, its own text and its children in document order.
 */
public class XMLNode {
	String name;
	StringBuffer text = new StringBuffer();
	List<XMLNode> children = new ArrayList<XMLNode>();

	XMLNode(String name) {
		this.name = name;
	}

	public int getNodeCount() {
		return children.size();
	}

	public XMLNode getNode(int i) {
		return children.get(i);
	}

	/**
	 * The path's first step names this node, each next step a child's name. Returns a node whose
	 * children are all the nodes matched, or null when none is.
	 */
	public XMLNode select(String path) {
		StringTokenizer st = new StringTokenizer(path, "/");
		if (!st.hasMoreTokens() || !st.nextToken().equals(name)) {
			return null;
		}
		List<XMLNode> matched = new ArrayList<XMLNode>();
		matched.add(this);
		while (st.hasMoreTokens() && !matched.isEmpty()) {
			String step = st.nextToken();
			List<XMLNode> next = new ArrayList<XMLNode>();
			for (XMLNode n : matched) {
				for (XMLNode child : n.children) {
					if (child.name.equals(step)) {
						next.add(child);
					}
				}
			}
			matched = next;
		}
		if (matched.isEmpty()) {
			return null;
		}
		XMLNode result = new XMLNode("");
		result.children = matched;
		return result;
	}
}
