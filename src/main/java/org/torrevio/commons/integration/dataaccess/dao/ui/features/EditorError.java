package org.torrevio.commons.integration.dataaccess.dao.ui.features;

/**
 * An error that an entity form found in one of its fields, free of any UI toolkit.
 */
public interface EditorError {

	String getAbsolutePath();

	String getMessage();

	String getPath();

	Object getUserData();

	Object getValue();

	boolean isConsumed();
}
