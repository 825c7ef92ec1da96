/*
 * Carries one property of an object: its name, its value already written as JSON text, and its
 * type description, each kept as set without checks.
 */
package org.torrevio.commons.japtsy.shared.model.domain;

import java.io.Serializable;

/**
 * One property of an object: its name, its value as JSON text and its type.
 */
public class JAPTSYObjectProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	private String propertyName;
	private String json;
	private JAPTSYDataTypeInfo type;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public JAPTSYDataTypeInfo getType() {
		return type;
	}

	public void setType(JAPTSYDataTypeInfo type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Prints name=json, e.g. "age=42". A missing name or value shows as null.
		return propertyName + "=" + json;
	}
}
