package org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal;

import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;

/**
 * Abstract with a protected constructor, so only subclasses can be instantiated. The generated
 * factory hands the manager's queues and object mapper on to each service it creates.
 */
public abstract class RpcServiceFactory
{
	protected final Map<String, CommandQueue> queueRequests;
	protected final ServiceObjectManagerMapper objectMapper;

	protected RpcServiceFactory(Map<String, CommandQueue> queueRequests, ServiceObjectManagerMapper objectMapper)
	{
		this.queueRequests = queueRequests;
		this.objectMapper = objectMapper;
	}
}
