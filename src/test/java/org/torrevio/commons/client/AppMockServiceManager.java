package org.torrevio.commons.client;

import org.torrevio.commons.impl.gwt.integration.client.service.mock.MockMapping;
import org.torrevio.commons.impl.gwt.integration.client.service.mock.MockServiceManager;

/** The test app's mock service manager, answering on the client. */
@MockMapping(services = @MockMapping.Service(service = GreetingService.class, mockImpl = GreetingMock.class))
public abstract class AppMockServiceManager extends MockServiceManager<AppServices> {
}
