package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.requestfactory.shared.EntityProxy;

import java.util.HashMap;
import java.util.Map;

import org.torrevio.commons.integration.dataaccess.dao.EntityDao;
import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;
import org.torrevio.commons.integration.dataaccess.dao.SubscriptionChangesBinder;
import org.torrevio.commons.integration.dataaccess.dao.Subscriptor;

/**
 * Hands out one shared binder for all proxies of the type and one binder per proxy. Each is
 * created on first request and then reused.
 */
public class RFSubscriptor<P extends EntityProxy, I, F extends IsDaoFactory> implements Subscriptor<P, I> {
    private RFSubscriptionBinder<P, I, F> subscriptionBinder;
    private Map<P, RFSubscriptionBinder<P, I, F>> subscriptionOnProxiesBinders = new HashMap<P, RFSubscriptionBinder<P, I, F>>();
    private Class<P> entityProxyClass;
    private EventBus gwtEventBus;
    private EntityDao<P, I, F> entityDao;

    public RFSubscriptor(Class<P> entityProxyClass, EventBus gwtEventBus, EntityDao<P, I, F> entityDao) {
        this.entityProxyClass = entityProxyClass;
        this.gwtEventBus = gwtEventBus;
        this.entityDao = entityDao;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public SubscriptionChangesBinder<P, I> subscribeChanges() {
        RFSubscriptionBinder ret;
        // Created lazily and reused, so every caller of subscribeChanges() shares the same
        // once-handler map.
        if (subscriptionBinder == null) {
            ret = subscriptionBinder = new RFSubscriptionBinder<P, I, F>(entityProxyClass, gwtEventBus, entityDao);
        }
        else {
            ret = subscriptionBinder;
        }
        return ret;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public SubscriptionChangesBinder<P, I> subscribeChanges(P object) {
        RFSubscriptionBinder ret;
        // Looked up by the proxy's equals and hashCode. A new binder only reports changes to that
        // proxy's stable id. Entries are never removed from this map.
        ret = subscriptionOnProxiesBinders.get(object);
        if (ret == null) {
            ret = new RFSubscriptionBinder<P, I, F>(entityProxyClass, gwtEventBus, entityDao);
            ret.setEntityProxy(object);
            subscriptionOnProxiesBinders.put(object, ret);
        }
        return ret;
    }
}
