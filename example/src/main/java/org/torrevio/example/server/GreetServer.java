/*
 * Builds the greeting for a name, using "stranger" when it is blank.
 */
package org.torrevio.example.server;

/** The server side of GreetService. */
public class GreetServer {
	public String greet(String name) {
		String who = name == null || name.trim().isEmpty() ? "stranger" : name.trim();
		// Input "  Ann " becomes Ann, counted as 3 letters.
		return "Hello, " + who + "! Your name has " + who.length() + " letters.";
	}
}
