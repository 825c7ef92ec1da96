package org.torrevio.commons.flowcontrol.activitymapper;

/**
 * 
 * Marker interface for the activities to be used with the activity mapper. 
 * Use this interface to register activities and also the manager that will render or control the activity behaviour.
 *
 */
public interface IsActivity {
	//empty marker interface
}
