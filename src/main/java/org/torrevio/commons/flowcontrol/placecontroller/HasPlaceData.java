package org.torrevio.commons.flowcontrol.placecontroller;

/**
 *
 * This is a simple place data object that bring the context of data for some place to the place controller
 * to let it taking the context of "where I am and where I'm going";
 *
 */
public interface HasPlaceData {

    /**
     * @return the place id
     */
    Enum<? extends IsPlace> getPlaceId();
}
