package org.torrevio.commons.client;

import org.torrevio.commons.impl.gwt.integration.client.service.rpc.RpcMapping;
import org.torrevio.commons.impl.gwt.integration.client.service.rpc.RpcServiceManager;

/** The test app's GWT-RPC service manager. */
@RpcMapping(@RpcMapping.Service(service = GreetingService.class, rpc = GreetingRpc.class))
public abstract class AppRpcServiceManager extends RpcServiceManager<AppServices> {
}
