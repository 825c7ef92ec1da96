package org.torrevio.commons.flowcontrol.eventbus;

import org.torrevio.commons.flowcontrol.common.BindRegistration;

/**
 * E must be an enum whose constants implement IsEvent, as PlaceController.Event does.
 */
public interface EventBusBinder<E extends Enum<? extends IsEvent>> {
	public BindRegistration bindEvent(E event, EventHandler<E> handler);

	public BindRegistration bindEventOnce(E event, EventHandler<E> handler);
}
