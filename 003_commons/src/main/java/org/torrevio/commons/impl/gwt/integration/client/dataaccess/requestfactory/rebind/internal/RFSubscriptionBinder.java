package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.EntityProxyChange;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.RequestFactory;
import com.google.web.bindery.requestfactory.shared.ServerFailure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.torrevio.commons.flowcontrol.common.BindRegistration;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;
import org.torrevio.commons.integration.dataaccess.dao.EntityDao;
import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;
import org.torrevio.commons.integration.dataaccess.dao.SubscriptionChangeHandler;
import org.torrevio.commons.integration.dataaccess.dao.SubscriptionChangesBinder;
import org.torrevio.commons.utils.FormatterLogger;

/**
 * Bridges RequestFactory EntityProxyChange events on the event bus to SubscriptionChangeHandler
 * callbacks. Changes can be limited to one proxy through entityProxy.
 */
public class RFSubscriptionBinder<P extends EntityProxy, I, D extends IsDaoFactory> implements SubscriptionChangesBinder<P, I> {
    private static FormatterLogger logger = FormatterLogger.getLogger(RFSubscriptionBinder.class);
    /**
     * Handlers bound through a "once" variant, keyed by handler, so the first change they handle
     * can unbind them. If the same handler is bound once twice, only the last registration is kept
     * here.
     */
    private Map<SubscriptionChangeHandler<I>, BindRegistration> onceChangeHandlers = new HashMap<SubscriptionChangeHandler<I>, BindRegistration>();
    /**
     * When null, changes of every proxy of entityProxyClass are reported. Otherwise only changes
     * whose stable id matches this proxy are reported.
     */
    private P entityProxy;
    private Class<P> entityProxyClass;
    private EventBus gwtEventBus;
    private RFBaseEntityDao<P, ? extends RequestContext, I, D, ? extends RequestFactory> entityDao;

    private static class GwtSubscriptorBindRegistration implements BindRegistration {
        private HandlerRegistration subscriptorHandlerRegistration;

        public GwtSubscriptorBindRegistration(HandlerRegistration subscriptorHandlerRegistration) {
            this.subscriptorHandlerRegistration = subscriptorHandlerRegistration;
        }

        @Override
        public void unbind() {
            subscriptorHandlerRegistration.removeHandler();
        }

    }

    public RFSubscriptionBinder(Class<P> entityProxyClass, EventBus gwtEventBus, EntityDao<P, I, D> entityDao) {
        this.entityProxyClass = entityProxyClass;
        this.gwtEventBus = gwtEventBus;
        // Unchecked cast: the dao passed in has to be an RFBaseEntityDao, or this fails with a
        // ClassCastException.
        this.entityDao = (RFBaseEntityDao<P, ? extends RequestContext, I, D, ? extends RequestFactory>) entityDao;
    }

    @Override
    public BindRegistration bindChanges(final SubscriptionChangeHandler<I> handler) {
        // Every change of the proxy type arrives here, and each case applies the entityProxy
        // filter itself. Each call adds its own bus handler, so binding a handler twice delivers
        // every event to it twice.
        HandlerRegistration subscriptorHandlerRegistration = EntityProxyChange.registerForProxyType(gwtEventBus, entityProxyClass, new EntityProxyChange.Handler<P>() {
            @Override
            public void onProxyChange(EntityProxyChange<P> gwtEvent) {
                // The three cases apply the same stable-id filter and differ only in the
                // ChangeType they report.
                switch (gwtEvent.getWriteOperation()) {
                    case UPDATE: {
                        if (entityProxy == null || gwtEvent.getProxyId().equals(entityProxy.stableId())) {
                            handler.handleSubscription(gwtEvent.getSource(), entityDao.getId(gwtEvent.getProxyId()), SubscriptionChangeHandler.ChangeType.Updated);
                            // Unbinds only handlers recorded by a once binding. For other handlers
                            // this does nothing.
                            removeIfOnce(handler);
                        }
                        break;
                    }
                    case DELETE: {
                        if (entityProxy == null || gwtEvent.getProxyId().equals(entityProxy.stableId())) {
                            handler.handleSubscription(gwtEvent.getSource(), entityDao.getId(gwtEvent.getProxyId()), SubscriptionChangeHandler.ChangeType.Deleted);
                            removeIfOnce(handler);
                        }
                        break;
                    }
                    case PERSIST: {
                        if (entityProxy == null || gwtEvent.getProxyId().equals(entityProxy.stableId())) {
                            handler.handleSubscription(gwtEvent.getSource(), entityDao.getId(gwtEvent.getProxyId()), SubscriptionChangeHandler.ChangeType.Persisted);
                            removeIfOnce(handler);
                        }
                        break;
                    }
                }
            }
        });

        return new GwtSubscriptorBindRegistration(subscriptorHandlerRegistration);
    }

    @Override
    public BindRegistration bindChangesOnce(final SubscriptionChangeHandler<I> handler) {
        // The registration recorded here is the one returned, so the caller and removeIfOnce
        // unbind the same bus handler.
        BindRegistration registration = bindChanges(handler);
        onceChangeHandlers.put(handler, registration);
        return registration;
    }

    @Override
    public BindRegistration updateList(final List<P> collection, final String... propertyRefs) {
        return updateList(null, null, collection, propertyRefs);
    }

    @Override
    public BindRegistration updateListOnce(final List<P> collection, final String... propertyRefs) {
        return updateListOnce(null, null, collection, propertyRefs);
    }

    @Override
    public <O extends Enum<? extends IsOperation>> BindRegistration updateList(final O operation, final OperationManagerTrigger<O> trigger,
            final List<P> collection, final String... propertyRefs) {
        return updateList(operation, trigger, collection, false, propertyRefs);
    }

    @Override
    public <O extends Enum<? extends IsOperation>> BindRegistration updateListOnce(final O operation, final OperationManagerTrigger<O> trigger,
            final List<P> collection, final String... propertyRefs) {
        return updateList(operation, trigger, collection, true, propertyRefs);
    }

    /**
     * Builds a handler that mirrors changes into the given list. Persisted entities are fetched
     * and appended, updated ones are fetched and replaced, and deleted ones are removed. The
     * trigger is only notified when both operation and trigger are non-null.
     */
    @SuppressWarnings("unchecked")
    protected <O extends Enum<? extends IsOperation>> BindRegistration updateList(final O operation, final OperationManagerTrigger<O> trigger,
            final List<P> collection, boolean once, final String... propertyRefs) {
        SubscriptionChangeHandler<I> handler = new SubscriptionChangeHandler<I>() {
            @Override
            public void handleSubscription(Object sender, I id, ChangeType changeType) {
                // A null or empty list is left as it is. A once binding then stays bound, because
                // removeIfOnz is never reached.
                if (collection == null || collection.isEmpty()) {
                    return;
                }
                // A persisted entity is not in the list yet, so it has to be fetched before it can
                // be added.
                if (changeType == ChangeType.Persisted) {
                    if (trigger != null && operation != null) {
                        trigger.operationBeginning(operation);
                    }
                    // Buscamos el elemento sobre el dataFactory y lo añadimos a la colección
                    entityDao.getDataFactory().find(((RFBaseIdImpl) id).getEntityProxyId()).with(propertyRefs).to(new RFDaoReceiver<EntityProxy>() {
                        @Override
                        public void onEnd(boolean success) {
                            super.onEnd(success);
                            if (trigger != null && operation != null) {
                                trigger.operationFinished(operation, success);
                            }
                        }

                        @Override
                        public void success(EntityProxy response) {
                            super.success(response);
                            P element = (P) response;
                            collection.add(element);
                            // A once binding is only released after the element has been added. A
                            // failed fetch leaves it bound.
                            removeIfOnz();
                        }

                        @Override
                        public void failure(ServerFailure error) {
                            super.failure(error);
                            logger.error(error.getMessage());
                        }
                    }).fire();
                } else {
                    // Buscamos el elemento en la colección, y dependiendo del
                    // ChangeType, actuamos
                    for (int i = collection.size() - 1; i >= 0; i--) {
                        P element = collection.get(i);
                        if (entityDao.getId(element).equals(id)) {
                            switch (changeType) {
                                case Updated: {
                                    if (trigger != null && operation != null) {
                                        trigger.operationBeginning(operation);
                                    }
                                    entityDao.getDataFactory().find(((RFBaseIdImpl) id).getEntityProxyId()).with(propertyRefs).with(propertyRefs)
                                            .to(new RFDaoReceiver<EntityProxy>() {
                                                @Override
                                                public void onEnd(boolean success) {
                                                    if (trigger != null && operation != null) {
                                                        trigger.operationFinished(operation, success);
                                                    }
                                                }

                                                @Override
                                                public void success(EntityProxy response) {
                                                    super.success(response);
                                                    // The list is searched again when the reply arrives,
                                                    // because it may have changed while the request was
                                                    // in flight.
                                                    for (int i = collection.size() - 1; i >= 0; i--) {
                                                        P element = collection.get(i);
                                                        if (entityDao.getId(element).equals(id)) {
                                                            // Actualizamos el objeto
                                                            P newElement = (P) response;
                                                            collection.set(i, newElement);
                                                            removeIfOnz();
                                                            return;
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void failure(ServerFailure error) {
                                                    super.failure(error);
                                                    logger.error(error.getMessage());
                                                }
                                            }).fire();
                                    break;
                                }
                                // A deletion needs no server call; the element is removed at once.
                                case Deleted: {
                                    // Lo eliminamos
                                    collection.remove(i);
                                    removeIfOnz();
                                    break;
                                }
                            }
                            return;
                        }
                    }
                }
            }

            // Passes the enclosing handler, so removeIfOnce can find it even when called from
            // inside the anonymous receivers.
            private void removeIfOnz() {
                removeIfOnce(this);
            }
        };

        // Only once bindings are recorded. Other bindings are released only through the returned
        // registration.
        BindRegistration registration = bindChanges(handler);
        if (once) {
            onceChangeHandlers.put(handler, registration);
        }
        return registration;
    }

    public P getEntityProxy() {
        return entityProxy;
    }

    /**
     * Handlers read this field when an event arrives, so changing it also changes the filter of
     * bindings already made.
     */
    public void setEntityProxy(P entityProxy) {
        this.entityProxy = entityProxy;
    }

    /**
     * The entry is removed before unbinding, so later calls for the same handler do nothing.
     */
    protected void removeIfOnce(SubscriptionChangeHandler<I> handler) {
        if (!onceChangeHandlers.isEmpty()) {
            BindRegistration registration = onceChangeHandlers.remove(handler);
            if (registration != null) {
                registration.unbind();
            }
        }
    }
}
