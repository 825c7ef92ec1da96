package org.torrevio.commons.flowcontrol;

import org.torrevio.commons.flowcontrol.actioncontroller.ActionController;
import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.eventbus.EventBus;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManager;

/**
 * Gives access to the three flow control elements: events E, operations O and external actions A.
 */
public interface HasFlowControl<E extends Enum<? extends IsEvent>, O extends Enum<? extends IsOperation>, A extends Enum<? extends IsExternalAction>> {

	EventBus<E> eventBus();

	OperationManager<O> operationManager();

	ActionController<A> actionController();
}
