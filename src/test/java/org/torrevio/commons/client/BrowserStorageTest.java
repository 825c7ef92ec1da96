/*
 * Checks that the HTML5 local, HTML5 session and cookie storages keep their values under a key
 * prefix. Each "a." storage, built with the converter, is paired by index with a "b." storage of
 * the same kind built without one. The test writes through both storages of a pair and reads back.
 * Neither may see the other's values, and setting null must remove only the writer's value.
 */
package org.torrevio.commons.client;

import java.util.Arrays;
import java.util.List;

import org.torrevio.commons.impl.gwt.integration.client.dataaccess.localstorage.CookieStorage;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.localstorage.Html5LocalStorage;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.localstorage.Html5SessionStorage;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.localstorage.LocalDataStringConverter;
import org.torrevio.commons.integration.dataaccess.localstorage.IsLocalData;
import org.torrevio.commons.integration.dataaccess.localstorage.LocalClientStorage;

import com.google.gwt.junit.client.GWTTestCase;

public class BrowserStorageTest extends GWTTestCase {

	enum Key implements IsLocalData {
		USER, VISITS
	}

	/** Keeps VISITS as a number. */
	static class Converter implements LocalDataStringConverter<Key> {
		/**
		 * Only VISITS with a non-null value is parsed to an Integer, so the stored "3" reads back
		 * equal to Integer 3. A missing value stays null, and USER stays text.
		 */
		public Object fromString(Key key, String value) {
			return key == Key.VISITS && value != null ? Integer.valueOf(value) : value;
		}

		public String toString(Key key, Object value) {
			return String.valueOf(value);
		}
	}

	@Override
	public String getModuleName() {
		return "org.torrevio.commons.CommonsTest";
	}

	public void testStoragesKeepValuesApartByPrefixAndRemoveNulls() {
		assertTrue(Html5LocalStorage.isSupported());
		assertTrue(Html5SessionStorage.isSupported());
		// Both lists hold the same storage kinds in the same order, so entry i of each differs
		// only by prefix and converter.
		List<LocalClientStorage<Key>> storages = Arrays.<LocalClientStorage<Key>> asList(
				new Html5LocalStorage<Key>("a.", new Converter()), new Html5SessionStorage<Key>("a.", new Converter()),
				new CookieStorage<Key>("a.", new Converter()));
		List<LocalClientStorage<Key>> others = Arrays.<LocalClientStorage<Key>> asList(new Html5LocalStorage<Key>("b."),
				new Html5SessionStorage<Key>("b."), new CookieStorage<Key>("b."));
		for (int i = 0; i < storages.size(); i++) {
			LocalClientStorage<Key> storage = storages.get(i);
			storage.set(Key.USER, "ann");
			storage.set(Key.VISITS, 3);
			others.get(i).set(Key.USER, "bob");
			assertEquals("ann", storage.get(Key.USER));
			assertEquals(Integer.valueOf(3), storage.get(Key.VISITS));
			assertEquals("bob", others.get(i).get(Key.USER));
			// VISITS was only written under "a.", so the same key under "b." must read as absent.
			assertNull(others.get(i).get(Key.VISITS));
			storage.set(Key.USER, null);
			assertNull(storage.get(Key.USER));
			assertEquals("bob", others.get(i).get(Key.USER));
		}
	}
}
