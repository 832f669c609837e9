/*
 * Holds a screen name and message text; the name is the sender for received messages and the
 * recipient for sent ones.
 */
package org.torvitro.bot2.core;

/*
 * An Instant Message object.
 */
public class IM {
	//===============
	//=== GLOBALS ===
	//===============
	public String screenName;
	public String message;
	//=================
	//=== CONSTURCT ===
	//=================
	public IM(String screenName, String message){
		this.screenName = screenName;
		this.message = message;
	}
}
