package org.torrevio.commons.ui;

/**
 * A table column showing one property of its rows.
 */
public interface IsPropertyColumn extends HasVisibility, HasEnabled {

	String getColumnId();

	String getColumnHeader();

	int getColumnPosition();

}
