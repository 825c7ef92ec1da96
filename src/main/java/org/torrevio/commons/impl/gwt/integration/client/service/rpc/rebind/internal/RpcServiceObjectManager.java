package org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal;

import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.integration.common.ObjectState;
import org.torrevio.commons.integration.service.Service;
import org.torrevio.commons.integration.service.ServiceObjectManager;

/**
 * Base of the generated object managers of RPC services; the generated subclass creates the
 * objects by class name. RPC objects are plain copies of the server's: they hold no server state
 * and there is nothing to detach from.
 */
public abstract class RpcServiceObjectManager implements ServiceObjectManager {

	protected final ServiceObjectManagerMapper objectMapper;
	private final Service service;

	public RpcServiceObjectManager(ServiceObjectManagerMapper objectMapper, Service service) {
		this.objectMapper = objectMapper;
		this.service = service;
	}

	@Override
	public Service getService() {
		return service;
	}

	@Override
	public <T> T create(Class<?> clazz) {
		return create(clazz.getName());
	}

	@Override
	public ObjectState getObjectState(Object object) {
		return ObjectState.TRANSIENT;
	}

	@Override
	public <T> T detach(T object) {
		return object;
	}

	@Override
	public <T> T detach(T object, boolean attributesRecursively) {
		return object;
	}
}
