/*
 * Abstract base that keeps a request provider and a map of named request queues in protected
 * fields for concrete subclasses to use.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.web.bindery.requestfactory.shared.RequestFactory;

import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RequestQueue;

@SuppressWarnings("rawtypes")
public abstract class RFDaoFactory<F extends RequestFactory> {
	protected final RequestProvider<F> requestProvider;
	protected final Map<String, RequestQueue> queueRequests;

	protected RFDaoFactory(RequestProvider<F> requestProvider, Map<String, RequestQueue> queueRequests) {
		this.requestProvider = requestProvider;
		this.queueRequests = queueRequests;
	}

}
