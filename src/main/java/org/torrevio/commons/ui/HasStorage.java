package org.torrevio.commons.ui;

/**
 * A key/value store kept by a display, used as a cache by the widget wrappers.
 */
public interface HasStorage {

	void store(Object key, Object data);

	/**
	 * @return the data stored under the key, or null.
	 */
	Object retrieve(Object key);

}
