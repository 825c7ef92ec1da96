package org.torrevio.commons.flowcontrol.eventbus;

/**
 *
 * The main event bus flow control element. Here goe the main pub/sub flow control actions
 *
 */
public interface EventBus<E extends Enum<? extends IsEvent>> extends EventBusBinder<E>, EventBusTrigger<E> , IsEventBus {

}
