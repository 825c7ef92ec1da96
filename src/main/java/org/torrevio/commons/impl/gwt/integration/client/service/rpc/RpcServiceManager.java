package org.torrevio.commons.impl.gwt.integration.client.service.rpc;

import java.util.HashMap;
import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;
import org.torrevio.commons.integration.service.IsServiceFactory;
import org.torrevio.commons.integration.service.ServiceManager;

/**
 * Binds ServiceManager to the RPC transport. An app's manager extends it with its service factory
 * and an {@link RpcMapping}, and is created with GWT.create. The queues and the object mapper are
 * shared by all its services.
 */
public abstract class RpcServiceManager<S extends IsServiceFactory> implements ServiceManager<S>
{
	protected final Map<String, CommandQueue> queueRequests = new HashMap<String, CommandQueue>();
	protected final ServiceObjectManagerMapper objectMapper = new ServiceObjectManagerMapper();
}
