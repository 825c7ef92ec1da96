/*
 * Async partner of GreetingRpc: the same methods, each returning void and answering through a
 * typed callback.
 */
package org.torrevio.commons.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface GreetingRpcAsync {
	void greet(String name, AsyncCallback<String> callback);

	void countLetters(String text, AsyncCallback<Integer> callback);

	void fail(String why, AsyncCallback<String> callback);
}
