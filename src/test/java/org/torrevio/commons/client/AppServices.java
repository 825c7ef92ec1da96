package org.torrevio.commons.client;

import org.torrevio.commons.integration.service.IsServiceFactory;

/** The test app's service factory. */
public interface AppServices extends IsServiceFactory {
	GreetingService greetingService();
}
