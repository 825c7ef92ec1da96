package org.torrevio.commons.japtsy.shared.model.domain;

import java.util.ArrayList;

/**
 * The properties of one object; stale when they must be read from the object again.
 */
public class ObjectPropertiesList extends ArrayList<JAPTSYObjectProperty> {
	private static final long serialVersionUID = 1L;

	private boolean stale;

	public boolean isStale() {
		return stale;
	}

	public void setStale(boolean stale) {
		this.stale = stale;
	}
}
