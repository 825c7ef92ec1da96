package org.torrevio.commons.flowcontrol.placecontroller;

/**
 *
 * Is a marker for every application place enum type.
 *
 */
public interface IsPlace {

}
