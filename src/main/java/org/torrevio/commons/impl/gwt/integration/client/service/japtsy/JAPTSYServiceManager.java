/*
 * Abstract base for a service manager that also acts as a GWT ServiceDefTarget. The constructor
 * creates the async RPC proxy with GWT.create and keeps it twice: once typed as the async
 * interface and once as ServiceDefTarget. The four ServiceDefTarget methods are final and forward
 * to that proxy, so an entry point or request builder set here applies to every call made through
 * rpc. The class also owns the queue map and object-manager mapper; JAPTSYBaseService and
 * JAPTSYGWTServiceFactory take a map and mapper of these types in their constructors.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.japtsy;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RpcRequestBuilder;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

import java.util.HashMap;
import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rpc.JAPTSYService;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rpc.JAPTSYServiceAsync;
import org.torrevio.commons.integration.service.IsServiceFactory;
import org.torrevio.commons.integration.service.ServiceManager;

public abstract class JAPTSYServiceManager<S extends IsServiceFactory> implements ServiceManager<S>,ServiceDefTarget{

	/**
	 * Keyed by queue name, with one CommandQueue per name. Which names exist depends on the
	 * requests made.
	 */
	protected final Map<String, CommandQueue> queueRequests=new HashMap<String, CommandQueue>();

	protected final ServiceObjectManagerMapper objectMapper=new ServiceObjectManagerMapper();

	protected final JAPTSYServiceAsync rpc;
	protected final ServiceDefTarget serviceDefTarget;

	public JAPTSYServiceManager(){
		super();
		this.rpc=(JAPTSYServiceAsync) GWT.create(JAPTSYService.class);
		// The cast relies on GWT RPC proxies implementing ServiceDefTarget. Both fields point to
		// the same proxy object.
		serviceDefTarget=(ServiceDefTarget) rpc;
	}
	

	@Override
	public final String getSerializationPolicyName() {
		return serviceDefTarget.getSerializationPolicyName();
	}

	@Override
	public final String getServiceEntryPoint() {
		return serviceDefTarget.getServiceEntryPoint();
	}

	@Override
	public final void setRpcRequestBuilder(RpcRequestBuilder builder) {
		serviceDefTarget.setRpcRequestBuilder(builder);

	}

	@Override
	public final void setServiceEntryPoint(String address) {
		serviceDefTarget.setServiceEntryPoint(address);

	}

	


}
