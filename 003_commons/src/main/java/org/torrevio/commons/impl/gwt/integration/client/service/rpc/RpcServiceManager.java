package org.torrevio.commons.impl.gwt.integration.client.service.rpc;

import org.torrevio.commons.integration.service.IsServiceFactory;
import org.torrevio.commons.integration.service.ServiceManager;

/**
 * Binds ServiceManager to the RPC transport and adds no members.
 */
public abstract class RpcServiceManager<S extends IsServiceFactory> implements ServiceManager<S>
{
}
