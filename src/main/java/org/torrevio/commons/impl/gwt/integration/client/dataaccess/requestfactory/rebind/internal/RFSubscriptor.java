/*
 * Hands out subscription binders for one proxy type: a single shared binder for changes anywhere
 * in the model of that type, and a separate binder for each proxy instance, kept in a map keyed by
 * the proxy. Every binder is built from the same proxy class, event bus and DAO given to the
 * constructor. Per-instance binders are also pointed at their proxy. Repeated calls return the
 * cached binder instead of creating another.
 */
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
 * 
 * Gestiona las suscripciones a cambios sobre entidades de tipo P.
 * 
 */
public class RFSubscriptor<P extends EntityProxy, I, F extends IsDaoFactory> implements Subscriptor<P,I> {
	/**
	 * Created lazily by the first no-argument subscribeChanges call and reused after that; null
	 * until then.
	 */
	private RFSubscriptionBinder<P, I, F> subscriptionBinder;

	/**
	 * Lookup uses the proxy's equals and hashCode, so proxies that are equal by those share one
	 * binder; entries are never removed here.
	 */
	private Map<P, RFSubscriptionBinder<P, I, F>> subscriptionOnProxiesBinders = new HashMap<P, RFSubscriptionBinder<P, I, F>>();

	private Class<P> entityProxyClass;

	private EventBus gwtEventBus;

	private EntityDao<P,I,F> entityDao;
	
	public RFSubscriptor(Class<P> entityProxyClass, EventBus gwtEventBus, EntityDao<P, I, F> entityDao) {
		  this.entityProxyClass = entityProxyClass;
		  this.gwtEventBus = gwtEventBus;
		  this.entityDao = entityDao;
	}

	/**
	 * 
	 * Realiza suscripción a todos las afectaciones en modelo de P
	 * 
	 */
	public SubscriptionChangesBinder<P, I> subscribeChanges() {
		RFSubscriptionBinder<P, I, F> binder;
		if (this.subscriptionBinder == null) {
			binder = this.subscriptionBinder = new RFSubscriptionBinder<P, I, F>(this.entityProxyClass, this.gwtEventBus, this.entityDao);
		}
		else {
			binder = this.subscriptionBinder;
		}
		return binder;
	}

	/**
	 * 
	 * Realiza suscripción a todos los cambios sobre P
	 * 
	 */
	@Override
	public SubscriptionChangesBinder<P, I> subscribeChanges(P object) {
		// A hit returns the binder made by an earlier call for the same proxy, so subscriptions
		// build up on one object.
		RFSubscriptionBinder<P, I, F> subscriptionModificationBinder = this.subscriptionOnProxiesBinders.get(object);
		if (subscriptionModificationBinder == null) {
			subscriptionModificationBinder = new RFSubscriptionBinder<P,I,F>(this.entityProxyClass, this.gwtEventBus, this.entityDao);
			// This scopes the binder to this proxy; the shared binder created for all changes gets
			// no proxy set.
			subscriptionModificationBinder.setEntityProxy(object);
			this.subscriptionOnProxiesBinders.put(object, subscriptionModificationBinder);
		}
		return subscriptionModificationBinder;
	}

}
