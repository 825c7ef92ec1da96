package org.torrevio.commons.flowcontrol.placecontroller;

import org.torrevio.commons.flowcontrol.eventbus.EventBusBinder;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;

/**
 * Place ids are enum constants marked with IsPlace, and HasPlaceData carries such an id plus
 * context. goTo accepts either an id with params or a ready HasPlaceData. getPlaceData may return
 * null when no specialised data type fits the params, so check its result before passing it to
 * goTo or appendPlaceInHistory.
 * <p>
 * This is a macro controller and is intended to be the only place that is able to operate in a
 * global way with the application.
 * <h1>Avoid circular dependency issues.</h1> To avoid circular dependency issues, the
 * PlaceController can not depend on any external service except eventbus. So is not
 * manager responsibility to fire goTo events or to consume History.addValueChangeHandler() events.
 * <p>
 * 
 * @see Event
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

    public @interface Fires {
        Event[] value();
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
     * @param handleCurrentPlaceNow if true the current place (the history token, or the default place when there is
     * none) is handled at once; if false the default place is only set.
     * @param defaultPlace a valid place
     * @param params some parameters to be passed to the place, the place type depends on implementation
     */
    <P extends Enum<? extends IsPlace>> void initPlaceController(boolean handleCurrentPlaceNow, P defaultPlace, Object... params);

    /**
     *
     * Goes immediately to the desired place
     *
     * @param place a valid place
     * @param params some parameters to be passed to the place or null if no params needed
     */
    <P extends Enum<? extends IsPlace>> void goTo(P place, Object... params);

    /**
     * Goes back in the history, then to the given place unless going back landed on it.
     */
    <P extends Enum<? extends IsPlace>> void goBackOrTo(P newPlace, Object ... params);

    <P extends Enum<? extends IsPlace>> void goTo(boolean recordHistoryState, P newPlace, Object ... params);

    /**
     *
     * Goes immediately to the desired place
     *
     * @param placeData a valid place data
     */
    void goTo(HasPlaceData placeData);

    void goTo(boolean recordHistoryState, HasPlaceData newPlaceData);

    void goBack();

    void goForward();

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
    @Fires(Event.PlaceChanged)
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

    HasPlaceData getFirstPlace();

    boolean isCurrentPlaceFirstPlace();

    /**
     * Returns the current place as an URL to be used as Anchor.
     * 
     * @return the current place as an URL to be used as Anchor.
     */
    String currentPlaceAsUrl();

    <P extends Enum<? extends IsPlace>> String getPlaceAsUrl(P newPlace, Object ... params);

    String getPlaceAsUrl(HasPlaceData hasPlaceData);

    boolean removeCurrentPlaceFromHistory();

    void notifyPlaceChanged();
}
