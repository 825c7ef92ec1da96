/*
 * Routes RequestFactory change events for one proxy type from the GWT event bus to subscription
 * handlers. It turns each proxy id into the DAO's id and each write operation into the handler's
 * change type, and an optional entityProxy narrows events to that one entity. The updateList
 * variants keep a caller's list in step: a persisted entity is fetched and appended, an updated
 * one is refetched and replaced, and a deleted one is removed. Once-only handlers are stored with
 * their registration and unbound after their first forwarded event.
 */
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
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RFReceiver;
import org.torrevio.commons.integration.dataaccess.dao.EntityDao;
import org.torrevio.commons.integration.dataaccess.dao.IsDaoFactory;
import org.torrevio.commons.integration.dataaccess.dao.SubscriptionChangeHandler;
import org.torrevio.commons.integration.dataaccess.dao.SubscriptionChangesBinder;
import org.torrevio.commons.utils.FormatterLogger;

public class RFSubscriptionBinder <P extends EntityProxy, I, D extends IsDaoFactory> implements SubscriptionChangesBinder<P, I> {
	static final FormatterLogger logger = FormatterLogger.getLogger(RFSubscriptionBinder.class);
	/**
	 * Key is the handler, so binding the same handler once-only twice keeps only the later
	 * registration here.
	 */
	private Map<SubscriptionChangeHandler<I>, BindRegistration> onceChangeHandlers = new HashMap<SubscriptionChangeHandler<I>, BindRegistration>();
	// Si la propiedad no está a null, sólo permitirá los eventos sobre dicha entidad
	private P entityProxy;
	private Class<P> entityProxyClass;
	private EventBus gwtEventBus;
	
	/**
	 * Used to turn proxy ids and proxies into the DAO's ids via getId and to issue find requests
	 * through its data factory.
	 */
	@SuppressWarnings("rawtypes")
	RFBaseEntityDao<P, ? extends RequestContext, I, D, ? extends RequestFactory> entityDao;

	private static class GwtSubscriptorBindRegistration implements BindRegistration {
		private HandlerRegistration subscriptorHandlerRegistration;
		
		public GwtSubscriptorBindRegistration(HandlerRegistration subscriptorHandlerRegistration) {
			this.subscriptorHandlerRegistration = subscriptorHandlerRegistration;
		}

		@Override
		public void unbind() {
			this.subscriptorHandlerRegistration.removeHandler();
		}
	}
	
	@SuppressWarnings("unchecked")
	public RFSubscriptionBinder(Class<P> entityProxyClass, EventBus gwtEventBus, EntityDao<P, I, D> entityDao) {
		this.entityProxyClass = entityProxyClass;
		this.gwtEventBus = gwtEventBus;
		// The cast throws ClassCastException if the given DAO is not an RFBaseEntityDao.
		this.entityDao = (RFBaseEntityDao<P, ? extends RequestContext, I, D, ? extends RequestFactory>) entityDao;
	}

	
	@Override
	public BindRegistration bindChanges(final SubscriptionChangeHandler<I> handler) {
		// Registramos los cambios en persistencia para redirigirlos al manejador indicado
		HandlerRegistration subscriptorHandlerRegistration = 
		EntityProxyChange.registerForProxyType(gwtEventBus, entityProxyClass, 
				new EntityProxyChange.Handler<P>() {
					@Override
					public void onProxyChange(EntityProxyChange<P> gwtEvent) {
						// Other write operations reach default and are dropped.
						switch (gwtEvent.getWriteOperation()) {
						case UPDATE:
							// Si se ha especificado una entidad y no es esta, ignoramos este evento
							if (entityProxy != null && !gwtEvent.getProxyId().equals(entityProxy.stableId())) break;
							handler.handleSubscription(gwtEvent.getSource(), entityDao.getId(gwtEvent.getProxyId()), SubscriptionChangeHandler.ChangeType.UPDATED);
							// Runs only for events that pass the entity filter, so filtered-out
							// events leave a once-only binding in place.
							removeIfOnce(handler);
							break;
							
						case DELETE:
							// Si se ha especificado una entidad y no es esta, ignoramos este evento
							if (entityProxy != null && !gwtEvent.getProxyId().equals(entityProxy.stableId())) break;
							handler.handleSubscription(gwtEvent.getSource(), entityDao.getId(gwtEvent.getProxyId()), SubscriptionChangeHandler.ChangeType.DELETED);
							removeIfOnce(handler);
							break;
							
						case PERSIST:
							// Si se ha especificado una entidad y no es esta, ignoramos este evento
							if (entityProxy != null && !gwtEvent.getProxyId().equals(entityProxy.stableId())) break;
							handler.handleSubscription(gwtEvent.getSource(), entityDao.getId(gwtEvent.getProxyId()), SubscriptionChangeHandler.ChangeType.PERSISTED);
							removeIfOnce(handler);
							break;
						default:
							break;
						}
					}
				}
		);

		// Unbinding this removes only the event-bus handler; any onceChangeHandlers entry stays
		// until removeIfOnce runs.
		return new GwtSubscriptorBindRegistration(subscriptorHandlerRegistration);
	}
	@Override
	public BindRegistration bindChangesOnce(final SubscriptionChangeHandler<I> handler) {
		// Binds first, then records the registration so that the first forwarded event unbinds it.
		final BindRegistration registration = bindChanges(handler);
		onceChangeHandlers.put(handler, registration);
		return registration;
	}

	@Override
	public BindRegistration updateList(List<P> collection, String... propertyRefs) {
		return updateList(null, null, collection, propertyRefs);
	}

	@Override
	public BindRegistration updateListOnce(List<P> collection, String... propertyRefs) {
		return updateListOnce(null, null, collection, propertyRefs);
	}

	@Override
	public <O extends Enum<? extends IsOperation>> BindRegistration updateList(
			O operation,
			OperationManagerTrigger<O> trigger, List<P> collection,
			String... propertyRefs) {
		return updateList(operation, trigger, collection, false, propertyRefs);
	}

	@Override
	public <O extends Enum<? extends IsOperation>> BindRegistration updateListOnce(
			O operation,
			OperationManagerTrigger<O> trigger, List<P> collection,
			String... propertyRefs) {
		return updateList(operation, trigger, collection, true, propertyRefs);
	}

	
	/**
	 * The bindChanges handler calls removeIfOnce right after handleSubscription returns. A
	 * once-only list binding is therefore unbound after the first forwarded event, even while a
	 * fetch it started is still pending. Then removeThisIfOnce finds no entry.
	 */
	protected <O extends Enum<? extends IsOperation>> BindRegistration updateList(final O operation, final OperationManagerTrigger<O> trigger, final List<P> collection, boolean once, final String... propertyRefs) {
		final SubscriptionChangeHandler<I> handler = new SubscriptionChangeHandler<I>() {
			@Override
			public void handleSubscription(Object sender, Object id, ChangeType changeType) {
				// A null or empty list ignores every event, persists included, so a list that
				// starts empty never gains entities here.
				if (collection == null || collection.isEmpty()) return;
				
				// Si es un "persist", buscamos la entidad por id y la añadimos a la lista
				if (changeType == SubscriptionChangeHandler.ChangeType.PERSISTED) {
					// The trigger is told only when both trigger and operation are non-null; the
					// matching operationFinished comes from onEnd.
					if (trigger != null && operation != null) trigger.operationBeginning(operation);
					// Fetches the new entity with the given property paths and fires at once,
					// independent of any auto-fire setting.
					entityDao.getDataFactory().find(((RFBaseIdImpl)id).getEntityProxyId())
					.with(propertyRefs)
					.to(new RFReceiver<EntityProxy>() {
						@Override
						public void onEnd(boolean success) {
							super.onEnd(success);
							if (trigger != null && operation != null) trigger.operationFinished(operation, success);
						}
						
						@SuppressWarnings("unchecked")
						@Override
						public void success(EntityProxy response) {
							super.success(response);
							P element = (P) response;
							collection.add(element);
							removeThisIfOnce();
						}
						
						@Override
						public void failure(ServerFailure error) {
							// On failure the message is logged and the list is left unchanged.
							super.failure(error);
							logger.error(error.getMessage());
						}
						
					})				
					.fire();
				}
				else {
					EntityProxy element;
					// Walks backwards and stops at the first match, so if the id occurs twice only
					// its last occurrence is changed.
					for(int index = collection.size() - 1; index >= 0; index--) {
						element = collection.get(index);
						// Relies on the id's equals; for RFBaseIdImpl ids this compares the
						// wrapped EntityProxyIds.
						if (entityDao.getId(element).equals(id)) {
							switch (changeType) {
							case UPDATED:
								if (trigger != null && operation != null) trigger.operationBeginning(operation);
								entityDao.getDataFactory().find(((RFBaseIdImpl)id).getEntityProxyId())
								.with(propertyRefs)
								.with(propertyRefs)
								.to(new RFReceiver<EntityProxy>() {
									@Override
									public void onEnd(boolean success) {
										if (trigger != null && operation != null) trigger.operationFinished(operation, success);
									}
									
									@Override
									public void success(EntityProxy response) {
										super.success(response);
										
										EntityProxy element; 
										// The index is searched again after the response, because
										// the list may have changed while the fetch was in flight;
										// if the entity is gone, the response is dropped.
										for(int index = collection.size() - 1; index >= 0; index--) {
											element = collection.get(index);
											if (entityDao.getId(element).equals(id)) {
												@SuppressWarnings("unchecked")
												P newElement = (P) response;
												collection.set(index, newElement);
												removeThisIfOnce();
												break;
											}
										}
									}
									
									@Override
									public void failure(ServerFailure error) {
										super.failure(error);
										logger.error(error.getMessage());
									}
									
								})				
								.fire();
								break;
								
							case DELETED:
								// Removal needs no server call, so it happens synchronously while
								// the event is handled.
								collection.remove(index);
								removeThisIfOnce();
								break;
							default:
								break;
							}
							
							break;
						}
					}
				}
			}

			final void removeThisIfOnce() {
				// Passes this anonymous handler, the key under which updateList stored the
				// registration, to the binder's removeIfOnce.
				RFSubscriptionBinder.this.removeIfOnce(this);
			}
		};
		final BindRegistration registration = bindChanges(handler);
		if (once) {
			// Other bindings stay until the caller unbinds the returned registration.
			onceChangeHandlers.put(handler, registration);
		}
		return registration;
	}
	
	
	/**
	 * Devuelve en caso de estar especificada la entidad que se esta suscribiendo.
	 * @return Si no está especificada la entidad que se quiere observar, devolverá <i>null</i>.
	 */
	public P getEntityProxy() {
		return entityProxy;
	}
	
	/**
	 * The field is read on every event, so changing it also affects handlers bound earlier; null
	 * widens the filter to every entity of the class.
	 */
	public void setEntityProxy(P entityProxy) {
		this.entityProxy = entityProxy;
	}

	
	protected void removeIfOnce(SubscriptionChangeHandler<I> handler) {
		// The emptiness check skips the lookup when nothing is once-only; a handler not in the map
		// stays bound.
		if (!onceChangeHandlers.isEmpty()) {
			BindRegistration registration = onceChangeHandlers.remove(handler);
			if (registration != null) {
				registration.unbind();
			}
		}
	}
	
}
