package org.torrevio.commons.flowcontrol.placecontroller;

import org.torrevio.commons.flowcontrol.eventbus.EventBusBinder;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;

/**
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
	 * The only event this controller declares. eventbus() is typed to it, so listeners bind
	 * PlaceChanged there.
	 */
	public enum Event implements IsEvent {
		/**
		 * Notifies when the place changes.
		 */
		PlaceChanged
	}

	public @interface Fires {
		Event[] value();
	}

	<P extends Enum<? extends IsPlace>> void initPlaceController(P newPlace, Object ... params);

	<P extends Enum<? extends IsPlace>> void initPlaceController(boolean fireChanged, P newPlace, Object ... params);

	<P extends Enum<? extends IsPlace>> void goTo(P newPlace, Object ... params);

	<P extends Enum<? extends IsPlace>> void goBackOrTo(P newPlace, Object ... params);
	
	<P extends Enum<? extends IsPlace>> void goTo(boolean recordHistoryState, P newPlace, Object ... params);

	void goTo(HasPlaceData newPlaceData);

	void goTo(boolean recordHistoryState, HasPlaceData newPlaceData);

	void goBack();

	void goForward();

	/**
	 * Appends the place in the history.
	 * @param newPlaceData A place instance that have loaded the name and params to append to history.
	 */
	void appendPlaceInHistory(HasPlaceData newPlaceData);

	/**
	 * @return the New HasPlaceData extracted from the current State.
	 */
	HasPlaceData getCurrentPlaceData();

	/**
	 * Marked as firing PlaceChanged, so callers should expect place-change listeners to run.
	 */
	@Fires(Event.PlaceChanged)
	void handleCurrentPlace();

	<P extends Enum<? extends IsPlace>> HasPlaceData getPlaceData(P newPlace, Object ... params);
	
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
