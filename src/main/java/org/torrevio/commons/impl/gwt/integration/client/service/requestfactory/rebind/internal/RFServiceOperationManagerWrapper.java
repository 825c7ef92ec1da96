/*
 * Wraps one RequestFactory call so that its receiver can get a post-processed result. The
 * constructor passes the request and queues to the superclass. wrapReceiver then puts an
 * RFReceiver on the request that hands each success through proxyWrapper and reports
 * operationsFinished once the call ends. The wrap type must be set before the response arrives,
 * because success reads it at that moment.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.requestfactory.rebind.internal;

import java.util.HashMap;
import java.util.Map;

import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.ProxyWrapper;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RFReceiver;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RFRequestManagerWrapper;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RequestQueue;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.WrapType;

import com.google.web.bindery.requestfactory.shared.Request;

/**
 * The handle on one call of a RequestFactory service. When the manager wraps proxies, the result
 * reaches the receiver with its proxies wrapped as the service method's return type asks.
 */
public class RFServiceOperationManagerWrapper<T> extends RFRequestManagerWrapper<T> {

	private final ProxyWrapper proxyWrapper;
	/**
	 * Null means responses reach the receiver unwrapped; it is read only when success runs, not
	 * when the call is made.
	 */
	private WrapType wrapProxiesOnSuccessType;

	public RFServiceOperationManagerWrapper(Request<T> request, Map<String, RequestQueue> queueRequests, ProxyWrapper proxyWrapper) {
		super(request, queueRequests);
		this.proxyWrapper = proxyWrapper;
	}

	public void setWrapProxiesOnSuccessType(WrapType wrapProxiesOnSuccessType) {
		this.wrapProxiesOnSuccessType = wrapProxiesOnSuccessType;
	}

	@Override
	public void wrapReceiver(Request<T> request, Receiver<T> receiver) {
		// With a null request no receiver is attached, so neither wrapping nor operationsFinished
		// happens for this call.
		if (request != null) {
			request.to(new RFReceiver<T>(receiver) {
				@Override
				public void onEnd(boolean success) {
					// The delegate's own end handling runs before operationsFinished, whether the
					// call succeeded or failed.
					super.onEnd(success);
					operationsFinished(success);
				}

				@SuppressWarnings("unchecked")
				@Override
				public void success(T response) {
					// Both the wrap type and the wrapper must be non-null to wrap. Each response
					// starts from a new empty map, so one wrap per entity is shared only within
					// this response, never across calls.
					super.success(wrapProxiesOnSuccessType != null && proxyWrapper != null
							? (T) proxyWrapper.wrapProxies(response, new HashMap<>(), wrapProxiesOnSuccessType)
							: response);
				}
			});
		}
	}
}
