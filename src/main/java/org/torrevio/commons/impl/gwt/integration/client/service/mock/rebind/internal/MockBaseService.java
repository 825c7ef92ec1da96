package org.torrevio.commons.impl.gwt.integration.client.service.mock.rebind.internal;

import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal.RpcBaseService;

/**
 * Base of the generated mock services: calls are answered, queued and reported as the RPC
 * services' are, but by the mock implementation M, which the generated subclass holds.
 */
public abstract class MockBaseService<M> extends RpcBaseService<M> {

	public MockBaseService(Map<String, CommandQueue> queueRequests, ServiceObjectManagerMapper objectMapper) {
		super(null, queueRequests, objectMapper);
	}

	/**
	 * A mock service is reached at no URL.
	 */
	@Override
	public String getUrlService() {
		return null;
	}
}
