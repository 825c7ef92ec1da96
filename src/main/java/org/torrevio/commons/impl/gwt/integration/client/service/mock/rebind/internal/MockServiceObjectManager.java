package org.torrevio.commons.impl.gwt.integration.client.service.mock.rebind.internal;

import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal.RpcServiceObjectManager;
import org.torrevio.commons.integration.service.Service;

/**
 * Base of the generated object managers of mock services, as for RPC services.
 */
public abstract class MockServiceObjectManager extends RpcServiceObjectManager {

	public MockServiceObjectManager(ServiceObjectManagerMapper objectMapper, Service service) {
		super(objectMapper, service);
	}
}
