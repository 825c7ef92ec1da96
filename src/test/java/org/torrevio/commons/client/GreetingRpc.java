package org.torrevio.commons.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/** The test app's GWT-RPC interface behind {@link GreetingService}. */
@RemoteServiceRelativePath("greeting")
public interface GreetingRpc extends RemoteService {
	String greet(String name);

	Integer countLetters(String text);

	String fail(String why);
}
