package org.torrevio.commons.ui;

import org.torrevio.commons.flowcontrol.actioncontroller.ActionControllerBinder;
import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.eventbus.EventBusBinder;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerBinder;

/**
 * The view of the display widget in an MVC system.
 * 
 * 
 */
public interface IsDisplay<E extends Enum<? extends IsEvent>, O extends Enum<? extends IsOperation>, A extends Enum<? extends IsExternalAction>>
		extends IsWidget {

	/**
	 * Each binder is typed by the display's own enum sets: events E, operations O and external
	 * actions A.
	 */
	EventBusBinder<E> eventBus();

	/**
	 * Bound to the operation enum O declared by this display.
	 */
	OperationManagerBinder<O> operationManager();

	/**
	 * Bound to the external action enum A declared by this display.
	 */
	ActionControllerBinder<A> actionController();

	/**
	 * @return true once the display has been initialized by its presenter.
	 */
	boolean isInitialized();

}
