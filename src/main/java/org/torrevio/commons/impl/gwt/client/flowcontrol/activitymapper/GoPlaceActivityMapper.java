package org.torrevio.commons.impl.gwt.client.flowcontrol.activitymapper;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.activity.shared.ActivityMapper;
import com.google.gwt.place.shared.Place;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.torrevio.commons.flowcontrol.activitymapper.ActivityProvider;
import org.torrevio.commons.flowcontrol.activitymapper.ActivityProviderManager;
import org.torrevio.commons.flowcontrol.placecontroller.IsPlace;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

/**
 * Resolves a GoPlace to an activity, reusing one cached activity per place id unless the place
 * asks for a reset.
 */
public abstract class GoPlaceActivityMapper<P extends Enum<P> & IsPlace>
		implements ActivityMapper, ActivityProviderManager<P, AppActivity<?>> {

	private static final FormatterLogger logger = FormatterLogger.getLogger(GoPlaceActivityMapper.class);

    protected final Map<P, AppActivity<?>> cachedActivities = new HashMap<P, AppActivity<?>>();
    
	private List<ActivityProvider<P, AppActivity<?>>> activityProviders = new ArrayList<ActivityProvider<P,AppActivity<?>>>();

    /**
     * Return the activity for the given place, taken from the cache or from
     * the registered providers
     */
	@Override
	@SuppressWarnings("unchecked")
	public final Activity getActivity(final Place place) {

		logger.info("Getting activity for place {0}...", place);
		if (place == null)
			return null;

		// Any Place other than a GoPlace fails here with ClassCastException.
		final GoPlace<P> goPlace = (GoPlace<P>) place;

        // With resetView true the cache is skipped and providers build a new instance.
        final boolean resetView = goPlace.isResetView();
		final P placeId = goPlace.getPlaceId();
		final String subPlaceToken = goPlace.getSubPlaceToken();
        
		// restore from cache... when not resetting the view
		AppActivity<?> activity = (resetView) ? null : cachedActivities
				.get(placeId);

		// Provide a cached view of the activity, or a new one if the view must
		// be reseted OR is not on cache
		if (activity == null) {
			// Providers are asked in registration order, and the first non-null result wins.
			for (ActivityProvider<P, AppActivity<?>> activityProvider : activityProviders) {
				
				activity = activityProvider.getNewActivityInstance(placeId);
				
				if(activity!=null){
					break;
				}
			}
		}
		
		// Reached when no provider handles this place id.
		if (activity == null)
			throw new IllegalArgumentException(Format.substitute("No registered provider on {1} have returned an activity for the place '{0}'. ", placeId,getClass().getName()));

		// Provide the sub place information to the activity
		activity.setSubPlaceToken(subPlaceToken);

        // Stored even when newly created, so it replaces the previous activity cached for this
        // place id.
        cachedActivities.put(placeId, activity);

		// send notifications to anyone who wants to know
		processActivityFound(goPlace, activity);

		return activity;
	}

    protected abstract void processActivityFound(GoPlace<P> place, AppActivity<?> activity);

	@Override
	public void registerActivityProvider(
			ActivityProvider<P, AppActivity<?>> activityProvider) {
		
		// A provider that is already registered, by equals, is not added twice.
		if( !activityProviders.contains(activityProvider) ){
			activityProviders.add(activityProvider);
		}
		
	}
    
    /**
     * Reset all views on cache.
     */
    public void resetAllViewsCache() {
        // After clearing, the next getActivity for any place asks the providers again.
        cachedActivities.clear();
    }
}
