package org.torrevio.commons.impl.gwt.integration.client.service.mock;

import java.util.HashMap;
import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;
import org.torrevio.commons.integration.service.IsServiceFactory;
import org.torrevio.commons.integration.service.ServiceManager;

/**
 * Services answered on the client by mock implementations, with no server. An app's manager extends
 * it with its service factory and a {@link MockMapping}, and is created with GWT.create; it can
 * stand wherever the real manager of the same services does.
 */
public abstract class MockServiceManager<S extends IsServiceFactory> implements ServiceManager<S> {
	protected final Map<String, CommandQueue> queueRequests = new HashMap<String, CommandQueue>();
	protected final ServiceObjectManagerMapper objectMapper = new ServiceObjectManagerMapper();
}
