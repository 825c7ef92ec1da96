package org.torrevio.commons.flowcontrol.activitymapper;

import org.torrevio.commons.flowcontrol.placecontroller.IsPlace;

/**
 * Decides which activity provider use to create the place activity.
 * It keeps the list of registered providers.
 * 
 * @param <P> Enumeration that declares the places for the application
 * @param <A> {@link IsActivity} extended interface for the app activities.
 * 
 * @see ActivityProvider
 */
public interface ActivityProviderManager<P extends Enum<P> & IsPlace, A extends IsActivity> {
	/**
	 * Adds a new activity provider to the collection of registered providers.
	 *
	 * @param activityProvider - activity provider to register
	 */
	void registerActivityProvider(ActivityProvider<P, A> activityProvider);
}
