/*
 * Extends the GWT cell-table Column with a column id, header text and position, which the getters
 * expose for IsPropertyColumn. Each constructor chains to the previous one and sets one more
 * field. Visibility and enablement are fixed on: both getters always return true, and both setters
 * accept only true.
 */
package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.user.cellview.client.Column;

import org.torrevio.commons.ui.IsPropertyColumn;
import org.torrevio.commons.utils.Format;

/**
 * specific implementation of gwt Column class for providing property specific
 * information
 * 
 * @param <T>
 *            data type by cell object is displaying
 * @param <C>
 *            cell value data type
 */
public abstract class PropertyColumn<T, C> extends Column<T, C> implements IsPropertyColumn {

	protected String columnId;
	protected String columnHeader;
	/**
	 * Stays 0 unless the four-argument constructor is used; columnId and columnHeader likewise
	 * stay null when their constructors are skipped.
	 */
	protected int columnPosition;

	public PropertyColumn(Cell<C> cell) {
		super(cell);
	}

	public PropertyColumn(String columnId, Cell<C> cell) {
		this(cell);
		this.columnId = columnId;
	}

	public PropertyColumn(String columnId, String columnHeader, Cell<C> cell) {
		this(columnId, cell);
		this.columnHeader = columnHeader;
	}

	public PropertyColumn(int columnPosition, String columnId, String columnHeader, Cell<C> cell) {
		this(columnId, columnHeader, cell);
		this.columnPosition = columnPosition;
	}

	public boolean isVisible() {
		return true;
	}

	public void setVisible(boolean visible) {
		if (!visible) {
			// Passing true does nothing; false throws, with the Column class substituted into the
			// message.
			throw new UnsupportedOperationException(Format.substitute(
					"GWT column ({0}) does not implement functionality for hidding itself", Column.class));
		}
	}

	public boolean isEnabled() {
		return true;
	}

	public void setEnabled(boolean enabled) {
		if (!enabled) {
			throw new UnsupportedOperationException(Format.substitute(
					"GWT column ({0}) does not implement functionality for disabling itself", Column.class));
		}
	}

	public String getColumnId() {
		return columnId;
	}

	public String getColumnHeader() {
		return columnHeader;
	}

	public int getColumnPosition() {
		return columnPosition;
	}

}
