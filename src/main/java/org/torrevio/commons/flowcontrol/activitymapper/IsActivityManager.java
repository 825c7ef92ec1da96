package org.torrevio.commons.flowcontrol.activitymapper;

import org.torrevio.commons.ui.IsWidget;

/**
 * This interface allows access to manage core functionality of the place activity for the app according to the platform.
 * It contains the data about the view that is shown in the app for the given place.
 * It is expected to have dependency with the ui concrete implementations for each target.
 * 
 * @see IsActivity 
 */
public interface IsActivityManager {

	/**
	 * The display is the platform widget shown for this activity's place, and getDisplay is its
	 * read side.
	 */
	void setDisplay(IsWidget display);
	
	IsWidget getDisplay();

}
