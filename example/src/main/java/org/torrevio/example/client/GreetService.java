package org.torrevio.example.client;

import org.torrevio.commons.integration.common.RequestManager;
import org.torrevio.commons.integration.service.Service;

/** The example's JAPTSY service, answered by the server. */
public interface GreetService extends Service {
	RequestManager<String> greet(String name);
}
