/*
 * Bundles three facades over one GWT EventBus: an event bus, an operation manager and an action
 * controller. The constructor builds each of them from the same bus and owner, so events,
 * operations and actions all travel on that single bus. The accessors are final and hand back
 * those same instances for the object's lifetime.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol;

import com.google.web.bindery.event.shared.EventBus;

import org.torrevio.commons.flowcontrol.HasFlowControl;
import org.torrevio.commons.flowcontrol.actioncontroller.ActionController;
import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManager;
import org.torrevio.commons.impl.gwt.client.flowcontrol.actioncontroller.GwtActionControllerImpl;
import org.torrevio.commons.impl.gwt.client.flowcontrol.eventbus.GwtEventBusImpl;
import org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager.GwtOperationManagerImpl;

public class GwtFlowController<E extends Enum<? extends IsEvent>, O extends Enum<? extends IsOperation>, A extends Enum<? extends IsExternalAction>>
		implements HasFlowControl<E, O, A> {

	protected final GwtEventBusImpl<E> eventbus;
	protected final GwtOperationManagerImpl<O> operationManager;
	protected final GwtActionControllerImpl<A> actionController;

	/**
	 * Owner-less form: events are fired without a source.
	 */
	public GwtFlowController(EventBus eventBus) {
		this(eventBus, null);
	}

	/**
	 * Each facade gets the same owner. The one-argument form passes null, and the action
	 * controller then fires its events without a source.
	 */
	public GwtFlowController(EventBus eventBus, Object owner) {
		eventbus = new GwtEventBusImpl<E>(eventBus, owner);
		operationManager = new GwtOperationManagerImpl<O>(eventBus, owner);
		actionController = new GwtActionControllerImpl<A>(eventBus, owner);
	}

	/**
	 * Returns the stored field, so every caller shares one bus, one manager and one controller.
	 */
	@Override
	public final org.torrevio.commons.flowcontrol.eventbus.EventBus<E> eventBus() {
		return eventbus;
	}

	@Override
	public final OperationManager<O> operationManager() {
		return operationManager;
	}

	@Override
	public final ActionController<A> actionController() {
		return actionController;
	}
}
