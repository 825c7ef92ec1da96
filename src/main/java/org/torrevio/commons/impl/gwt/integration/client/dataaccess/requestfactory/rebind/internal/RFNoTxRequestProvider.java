/*
 * Base for request providers that keep the RequestFactory given at construction and always report
 * auto-fire as true, leaving the rest of RequestProvider to subclasses.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.web.bindery.requestfactory.shared.RequestFactory;

import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;

public abstract class RFNoTxRequestProvider<D extends IsDaoFactory, F extends RequestFactory> implements RequestProvider<F> {

    protected final F dataFactory;

    public RFNoTxRequestProvider(F dataFactory) {
        this.dataFactory = dataFactory;

    }

    public final F getDataFactory() {
        return dataFactory;
    }

    /**
     * Fixed at true and final, so no subclass can turn auto-fire off.
     */
    public final boolean getAutoFire() {
        return true;
    }
}
