/*
 * Converts stored values to and from strings, receiving the key so each enum entry can use its own
 * format.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.localstorage;

import org.torrevio.commons.integration.dataaccess.localstorage.IsLocalData;

public interface LocalDataStringConverter<L extends Enum<? extends IsLocalData>> {

   Object fromString(L key, String value);

   String toString(L key, Object value);
}
