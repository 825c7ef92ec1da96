/*
 * Checks the adapters' shared rules. forField returns one adapter per field name and owner, and
 * each adapter keeps its value. Its onChange command runs only when the value really changes.
 * cleanAdapters(owner) drops that owner's adapters, so the next forField starts fresh.
 */
package org.torrevio.commons.ui.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.torrevio.commons.ui.IsWidget;

public class FieldAdaptersTest {
	private final IsWidget form = () -> "form";
	private final IsWidget other = () -> "other";
	private final List<Object> changes = new ArrayList<Object>();

	@Test
	public void adaptersHoldFieldStateRunTheirCommandAndAreCleanedPerOwner() {
		HasTextAdapter name = HasTextAdapter.forField("name", form).onChange(changes::add);
		assertSame(name, HasTextAdapter.forField("name", form));
		assertNotSame(name, HasTextAdapter.forField("name", other));
		name.setText("ann");
		// Setting the same text again reports nothing, so changes gets "ann" only once.
		name.setText("ann");
		assertEquals("ann", HasTextAdapter.forField("name", form).getText());

		HasValueAdapter<Integer> age = HasValueAdapter.<Integer> forField("age", form, 30);
		age.onChange(changes::add);
		age.setValue(31);
		assertEquals(Integer.valueOf(31), age.getValue());

		HasEnabledAdapter save = HasEnabledAdapter.forField("save", form, false).onChange(changes::add);
		save.setEnabled(true);
		assertTrue(save.isEnabled());
		HasVisibilityAdapter error = HasVisibilityAdapter.forField("error", form, true).onChange(changes::add);
		error.setVisible(false);
		assertFalse(error.isVisible());

		HasPendingOperationsLoaderAdapter loader = HasPendingOperationsLoaderAdapter.forField("loader", form).onChange(changes::add);
		// Two begins and then three finishes leave the count at 0, not -1. The command fires only
		// when the busy state flips: true at the first begin and false at the second finish.
		loader.operationBeginning();
		loader.operationBeginning();
		loader.operationFinished();
		loader.operationFinished();
		loader.operationFinished();
		assertEquals(0, loader.getPendingOpCount());
		assertEquals(Arrays.asList("ann", 31, true, false, true, false), changes);

		HasTextAdapter.cleanAdapters(form);
		assertNotSame(name, HasTextAdapter.forField("name", form));
		// A fresh adapter starts with null text.
		assertEquals(null, HasTextAdapter.forField("name", form).getText());
	}
}
