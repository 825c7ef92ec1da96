package org.torrevio.commons.impl.gwt.integration.client.service.requestfactory.rebind.internal;

import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.ProxyWrapper;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RequestQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.integration.service.Service;
import org.torrevio.commons.integration.service.ServiceObjectManager;

import com.google.gwt.core.client.Scheduler;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.RequestFactory;

/**
 * Base of the generated RequestFactory services. Each call is made in its own RequestContext R and
 * fired at the end of the current event, so that it can be configured first.
 */
public abstract class RFBaseService<R extends RequestContext, F extends RequestFactory> implements Service {

	protected final F requestFactory;
	protected final Map<String, RequestQueue> queueRequests;
	protected final ServiceObjectManagerMapper objectMapper;
	/**
	 * Null when the manager wraps no proxies.
	 */
	private final ProxyWrapper proxyWrapper;
	/**
	 * The context that the next call is made in.
	 */
	protected R mainRequestContext;

	public RFBaseService(F requestFactory, Map<String, RequestQueue> queueRequests, ServiceObjectManagerMapper objectMapper,
			ProxyWrapper proxyWrapper) {
		this.requestFactory = requestFactory;
		this.queueRequests = queueRequests;
		this.objectMapper = objectMapper;
		this.proxyWrapper = proxyWrapper;
		this.mainRequestContext = getNewRequestContext();
	}

	protected abstract R getNewRequestContext();

	/**
	 * Hands the call made in the main context to a wrapper that fires it at the end of the current
	 * event; the next call gets a new context.
	 */
	protected <T> RFServiceOperationManagerWrapper<T> getRFOperationManagerWrapper(Request<T> request) {
		final RFServiceOperationManagerWrapper<T> om = new RFServiceOperationManagerWrapper<T>(request, queueRequests, proxyWrapper);
		mainRequestContext = getNewRequestContext();
		Scheduler.get().scheduleFinally(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				om.fire();
			}
		});
		return om;
	}

	/**
	 * @return the argument with its wraps flushed into proxies of the main context.
	 */
	protected Object ensureProxies(Object object) {
		return proxyWrapper != null ? proxyWrapper.ensureProxies(object, mainRequestContext) : object;
	}

	/**
	 * RequestFactory services are reached through the RequestFactory's transport.
	 */
	@Override
	public String getUrlService() {
		return null;
	}

	/**
	 * RequestFactory proxies are created by a RequestContext, not by class name.
	 */
	@Override
	public ServiceObjectManager newObjectManager() {
		throw new UnsupportedOperationException("RequestFactory proxies are created by their RequestContext");
	}
}
