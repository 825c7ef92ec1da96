package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.web.bindery.requestfactory.shared.RequestFactory;

import java.util.Map;

/**
 * Base de las factorías de dao; comparte con ellos el proveedor de requests y
 * las colas de requests.
 */
public abstract class RFDaoFactory<F extends RequestFactory> {

    protected final RequestProvider<F> requestProvider;
    protected final Map<String, RequestQueue> queueRequests;

    /**
     * The queue map reference is stored, not copied, so queues added through it elsewhere are seen
     * here.
     */
    protected RFDaoFactory( RequestProvider<F> requestProvider,  Map<String, RequestQueue> queueRequests) {
        this.requestProvider = requestProvider;
        this.queueRequests = queueRequests;
    }
}
