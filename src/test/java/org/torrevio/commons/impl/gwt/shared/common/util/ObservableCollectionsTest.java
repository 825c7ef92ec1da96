/*
 * Checks the change notices that ObservableArrayList and ObservableHashSet send to an observer, by
 * logging each notice's string form and comparing the whole log.
 */
package org.torrevio.commons.impl.gwt.shared.common.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ObservableCollectionsTest {
	private final List<String> changes = new ArrayList<String>();

	@Test
	public void listAndSetTellTheirObserversEachChange() {
		ObservableArrayList<String> list = new ObservableArrayList<String>();
		list.addObserver((observable, change) -> changes.add(change.toString()));
		list.add("a");
		list.addAll(Arrays.asList("b", "c"));
		list.set(0, "z");
		list.remove("b");
		// Removing an absent element sends no notice.
		list.remove("missing");
		// Clear sends one Remove notice listing every remaining element, with no index.
		list.clear();

		ObservableHashSet<String> set = new ObservableHashSet<String>();
		set.addObserver((observable, change) -> changes.add("set " + change));
		// The duplicate "x" is added once, and the notice lists it once.
		set.addAll(Arrays.asList("x", "x"));
		set.remove("x");
		assertEquals(Arrays.asList("Add [a] at 0", "Add [b, c] at 1", "Update [z] at 0", "Remove [b] at 1", "Remove [z, c]",
				"set Add [x]", "set Remove [x]"), changes);
	}
}
