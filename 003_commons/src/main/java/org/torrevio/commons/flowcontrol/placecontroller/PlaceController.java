package org.torrevio.commons.flowcontrol.placecontroller;

import org.torrevio.commons.flowcontrol.eventbus.EventBusBinder;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;

/**
 * Place ids are enum constants marked with IsPlace, and HasPlaceData carries such an id plus
 * context. goTo accepts either an id with params or a ready HasPlaceData. getPlaceData may return
 * null when no specialised data type fits the params, so check its result before passing it to
 * goTo or appendPlaceInHistory.
 */
public interface PlaceController {

    /**
     *
     * Standard event called by the place controller when some page content should be changed
     *
     */
    public enum Event implements IsEvent {
        /**
         * This event reaches listeners bound through eventbus(). That method returns only a
         * binder, so outside code can listen for it but not fire it.
         */
        PlaceChanged
    }

    /**
     *
     * Sets the default place to start on application bootstrap
     *
     * @param defaultPlace a valid place
     * @param params some parameters to be passed to the place, the place type depends on implementation
     */
    <P extends Enum<? extends IsPlace>> void initPlaceController(P defaultPlace, Object... params);

    /**
     *
     * Sets the default place to start on application bootstrap
     *
     * @param addToHistory if false the place won't be added to history; this is intended as initialization.
     * while is true <b>appendPlaceInHistory(placeData)</b> will be invoked
     * @param defaultPlace a valid place
     * @param params some parameters to be passed to the place, the place type depends on implementation
     */
    <P extends Enum<? extends IsPlace>> void initPlaceController(boolean addToHistory, P defaultPlace, Object... params);

    /**
     *
     * Goes immediately to the desired place
     *
     * @param place a valid place
     * @param params some parameters to be passed to the place or null if no params needed
     */
    <P extends Enum<? extends IsPlace>> void goTo(P place, Object... params);

    /**
     *
     * Goes immediately to the desired place
     *
     * @param placeData a valid place data
     */
    void goTo(HasPlaceData placeData);

    /**
     *
     * Append the given {@link HasPlaceData} to the history without the need of {@code goTo}
     *
     * @param placeData a valid place data
     */
    void appendPlaceInHistory(HasPlaceData placeData);

    /**
     *
     * Get the actual place data where the application is
     *
     * @return the actual place
     */
    HasPlaceData getCurrentPlaceData();

    /**
     *
     * Simply fires the current place handling
     *
     */
    void handleCurrentPlace();

    /**
     *
     * Get the place data instance for the never-called-yet place or null in case of missing specialization plase data.
     * If there isn't a specialized place data implementation whose type is compatible with the given parameters, returns null.
     *
     * @param placeId a valid place
     * @param params some parameters to populate the new place
     * @return the place data
     */
    <P extends Enum<? extends IsPlace>> HasPlaceData getPlaceData(P placeId, Object... params);

    /**
     *
     * The event bus where the Place controler fire events
     *
     * @return the eventbus instance for this place controller
     */
    EventBusBinder<Event> eventbus();
}
