package org.torrevio.commons.integration.dataaccess.localstorage;

/**
 * Values kept on the client (browser storage, cookies) under the constants of the enum L.
 */
public interface LocalClientStorage<L extends Enum<? extends IsLocalData>> {

	/**
	 * Stores the value under the key; a null value removes it.
	 */
	void set(L key, Object value);

	/**
	 * @return the value stored under the key, or null when there is none.
	 */
	Object get(L key);
}
