/*
 * Exposes the GWT storage mechanism behind a storage object, typed as Object.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.localstorage;

public interface GwtStorageSystem {
   Object getGwtStorageSystem();
}
