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

/**
 * Bundles the event bus, the operation manager and the action controller, all built over the one
 * GWT bus passed in.
 */
public class GwtFlowController<E extends Enum<? extends IsEvent>, O extends Enum<? extends IsOperation>, A extends Enum<? extends IsExternalAction>>
		implements HasFlowControl<E,O, A> {
	protected final GwtEventBusImpl<E> eventbus;
	protected final GwtOperationManagerImpl<O> operationManager;
	protected final GwtActionControllerImpl<A> actionController;

	/**
	 * Each wrapper registers under its own event TYPE, so sharing one bus does not mix events,
	 * operations and actions.
	 */
	public GwtFlowController(EventBus eventBus) {
		eventbus = new GwtEventBusImpl<E>(eventBus);
		operationManager = new GwtOperationManagerImpl<O>(eventBus);
		actionController = new GwtActionControllerImpl<A>(eventBus);
	}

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
