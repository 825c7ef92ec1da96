package org.torrevio.commons.impl.gwt.integration.client.service.requestfactory.rebind.internal;

import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RequestQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;

/**
 * Base of the generated factory of RequestFactory services, which hands the manager's
 * RequestFactory, queues and object mapper on to each service it creates.
 */
public abstract class RFServiceFactory<F> {
	protected final F requestFactory;
	protected final Map<String, RequestQueue> queueRequests;
	protected final ServiceObjectManagerMapper objectMapper;

	protected RFServiceFactory(F requestFactory, Map<String, RequestQueue> queueRequests, ServiceObjectManagerMapper objectMapper) {
		this.requestFactory = requestFactory;
		this.queueRequests = queueRequests;
		this.objectMapper = objectMapper;
	}
}
