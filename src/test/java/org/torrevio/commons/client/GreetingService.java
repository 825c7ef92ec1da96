package org.torrevio.commons.client;

import org.torrevio.commons.integration.common.RequestManager;
import org.torrevio.commons.integration.service.Service;

/** The test app's service, served over GWT-RPC or by a mock. */
public interface GreetingService extends Service {
	RequestManager<String> greet(String name);

	RequestManager<Integer> countLetters(String text);

	RequestManager<String> fail(String why);
}
