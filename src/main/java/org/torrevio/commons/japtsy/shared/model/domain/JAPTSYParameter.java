package org.torrevio.commons.japtsy.shared.model.domain;

import java.io.Serializable;

/**
 * One argument of a call: the binary name of its class (null for a primitive), its value as JSON
 * text and its type.
 */
public class JAPTSYParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String className;
	private String json;
	private JAPTSYDataTypeInfo type;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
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
		return className + "=" + json;
	}
}
