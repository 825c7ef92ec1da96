package org.torrevio.commons.flowcontrol.eventbus;

/**
 * One handler may be bound to several events, so branch on the event argument.
 */
public interface EventHandler<E extends Enum<? extends IsEvent>> {

    /**
     * Handles the event
     *
     * @param sender, the object sending the event
     * @param event a valid event
     * @param params some optional parmeters given by the event payload
     */
    void handleEvent(Object sender, E event, Object... params);
}
