package org.torrevio.commons.flowcontrol.eventbus;

/**
 * This is the fire-only half of EventBus, usable without binding rights.
 */
public interface EventBusTrigger<E extends Enum<? extends IsEvent>> {

    /**
     *
     * Triggers an event
     *
     * @param event the event name, the generic Enum's simple name is used as namespace
     * @param params event parameters, the handlers will receive them
     */
    void fireEvent(E event, Object... params);
}
