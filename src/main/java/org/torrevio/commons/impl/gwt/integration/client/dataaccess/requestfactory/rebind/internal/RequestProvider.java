/*
 * Exposes a RequestFactory of type F, typed request contexts chosen by class, and an auto-fire
 * flag.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.RequestFactory;

public interface RequestProvider<F extends RequestFactory> {
    <R extends RequestContext> R getRequest(Class<R> clazz);

    boolean getAutoFire();

    F getDataFactory();
}
