package org.torrevio.commons.flowcontrol.activitymapper;

import org.torrevio.commons.flowcontrol.placecontroller.IsPlace;

/**
 * Interface for the activity class mapping providers.
 * ActivityProvider instances creates an activity for a given place.
 * A place provider manager is responsible to decide which {@link ActivityProvider} is used for each new activity creation.
 *
 * @param <P> Enumeration that declares the places for the application
 * @param <A> {@link IsActivity} extended interface for the app activities.
 * 
 * @see ActivityProviderManager
 */
public interface ActivityProvider<P extends Enum<P> & IsPlace, A extends IsActivity> {
	/**
	 * Returns a new activity for the given place. The bound Enum<P> & IsPlace limits places to
	 * constants of an enum that implements IsPlace.
	 */
	A getNewActivityInstance(P place);
}
