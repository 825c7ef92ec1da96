package org.torrevio.commons.impl.gwt.integration.client.service.mock.rebind.internal;

import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;

/**
 * Base of the generated factory of mock services, which hands the manager's queues and object
 * mapper on to each service it creates.
 */
public abstract class MockServiceFactory {
	protected final Map<String, CommandQueue> queueRequests;
	protected final ServiceObjectManagerMapper objectMapper;

	protected MockServiceFactory(Map<String, CommandQueue> queueRequests, ServiceObjectManagerMapper objectMapper) {
		this.queueRequests = queueRequests;
		this.objectMapper = objectMapper;
	}
}
