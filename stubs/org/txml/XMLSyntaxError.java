/*
 * Stand-in for the outside txml library, which no registry serves: only the members Bot2 calls.
 */
package org.txml;

/**
 * Thrown by XMLParser for malformed input. Unchecked, so callers may catch it without a declaration.
 */
public class XMLSyntaxError extends RuntimeException {
	public XMLSyntaxError(String message) {
		super(message);
	}
}
