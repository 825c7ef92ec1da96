/*
 * Lets an implementor hand out an event bus object, typed only as Object.
 */
package org.torrevio.commons.flowcontrol.eventbus;

public interface IsEventBus {

    Object asEventBus();

}
