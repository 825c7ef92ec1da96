package org.torrevio.commons.integration.dataaccess.localstorage;

/**
 * Marker of the app's enums whose constants name the values kept in a local client storage.
 */
public interface IsLocalData {

}
