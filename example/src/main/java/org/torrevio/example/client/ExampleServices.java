/*
 * Lists the services the generated manager exposes, here only greetService.
 */
package org.torrevio.example.client;

import org.torrevio.commons.integration.service.IsServiceFactory;

public interface ExampleServices extends IsServiceFactory {
	GreetService greetService();
}
