/*
 * GWT-RPC servlet that greets by name, counts a text's characters, and throws an
 * IllegalStateException carrying the given message.
 */
package org.torrevio.commons.server;

import org.torrevio.commons.client.GreetingRpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

/** The test app's GWT-RPC servlet. */
public class GreetingRpcImpl extends RemoteServiceServlet implements GreetingRpc {
	private static final long serialVersionUID = 1L;

	@Override
	public String greet(String name) {
		return "Hello " + name;
	}

	@Override
	public Integer countLetters(String text) {
		// Counts UTF-16 units; a null text throws NullPointerException.
		return text.length();
	}

	@Override
	public String fail(String why) {
		throw new IllegalStateException(why);
	}
}
