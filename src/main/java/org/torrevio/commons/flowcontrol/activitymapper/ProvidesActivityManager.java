package org.torrevio.commons.flowcontrol.activitymapper;

/**
 * This interface access to get the manager for an activity.
 * 
 * @see IsActivity 
 */
public interface ProvidesActivityManager {
	/**
	 * Gives access to the platform-specific manager behind an activity.
	 */
	IsActivityManager getActivityManager();
}
