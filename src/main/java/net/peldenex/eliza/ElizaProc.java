/*
 * Loads the script once into a new ElizaMain at construction, and mutate then hands each input to
 * it.
 */
package net.peldenex.eliza;

public class ElizaProc {
	ElizaMain theBot;
	
	public ElizaProc(String scriptPath) {
		theBot = new ElizaMain();
		theBot.readScript(true, scriptPath);
	}
	
	public String mutate(String input) {
		return theBot.processInput(input);
	}
}
