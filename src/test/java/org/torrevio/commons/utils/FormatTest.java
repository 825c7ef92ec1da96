/*
 * Tests Format's placeholder substitution and its first-letter case changes.
 */
package org.torrevio.commons.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatTest {

	@Test
	public void substituteReplacesEachPlaceholderLiterallyAndLeavesUnmatchedOnes() {
		// "$1" and the backslash come out as written, {0} is filled each time it appears, and {3},
		// which has no argument, stays as it is.
		assertEquals("a $1 and C:\\dir, a again, {3}", Format.substitute("{0} {1} and {2}, {0} again, {3}", "a", "$1", "C:\\dir"));
		assertEquals("null", Format.substitute("{0}", (Object) null));
	}

	@Test
	public void capitalizeAndDecapitalizeChangeOnlyTheFirstLetter() {
		assertEquals("Name", Format.capitalize("name"));
		assertEquals("userService", Format.decapitalize("UserService"));
		assertEquals("", Format.capitalize(""));
	}
}
