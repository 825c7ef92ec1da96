package org.torrevio.commons.flowcontrol.eventbus;

/**
 *
 * It's just a signature interface that events has to be extended.
 *
 */
public interface IsEvent {

}
