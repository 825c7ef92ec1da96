package org.torrevio.commons.flowcontrol.eventbus;

import org.torrevio.commons.flowcontrol.common.BindRegistration;

/**
 * E must be an enum whose constants implement IsEvent, as PlaceController.Event does.
 * This is the listen-only half of EventBus, kept separate so a caller can be given binding rights
 * alone, as PlaceController.eventbus does.
 */
public interface EventBusBinder<E extends Enum<? extends IsEvent>> {
	/**
	 * Register an handler for an event
	 * @param event the event name, the generic Enum's simple name is used as namespace
	 * @param eventHandler a valid {@link EventHandler}
	 * @return a regsitration on the bus for the specified event
	 */
	public BindRegistration bindEvent(E event, EventHandler<E> handler);

	public BindRegistration bindEventOnce(E event, EventHandler<E> handler);
}
