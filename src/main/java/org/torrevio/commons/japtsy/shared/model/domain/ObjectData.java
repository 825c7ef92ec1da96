package org.torrevio.commons.japtsy.shared.model.domain;

import java.util.List;

/**
 * A plain (non-entity) object sent by value, with its properties.
 */
public class ObjectData extends JAPTSYData {
	private List<JAPTSYObjectProperty> properties;

	public List<JAPTSYObjectProperty> getProperties() {
		return properties;
	}

	public void setProperties(List<JAPTSYObjectProperty> properties) {
		this.properties = properties;
	}
}
