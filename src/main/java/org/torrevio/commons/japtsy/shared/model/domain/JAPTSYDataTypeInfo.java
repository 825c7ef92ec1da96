package org.torrevio.commons.japtsy.shared.model.domain;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The type of a transferred value: its kind, the class it must be read as, whether it is a
 * primitive, and the types of its parameters (the elements of a collection or an array).
 */
public class JAPTSYDataTypeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private JAPTSYDataType type;
	private String requiredTypeClassname;
	private boolean primitive;
	private JAPTSYDataTypeInfo[] parametrizedTypes;

	public JAPTSYDataType getType() {
		return type;
	}

	public void setType(JAPTSYDataType type) {
		this.type = type;
	}

	public String getRequiredTypeClassname() {
		return requiredTypeClassname;
	}

	public void setRequiredTypeClassname(String requiredTypeClassname) {
		this.requiredTypeClassname = requiredTypeClassname;
	}

	public boolean isPrimitive() {
		return primitive;
	}

	public void setPrimitive(boolean primitive) {
		this.primitive = primitive;
	}

	public JAPTSYDataTypeInfo[] getParametrizedTypes() {
		return parametrizedTypes;
	}

	public void setParametrizedTypes(JAPTSYDataTypeInfo[] parametrizedTypes) {
		this.parametrizedTypes = parametrizedTypes;
	}

	@Override
	public String toString() {
		return type + (primitive ? " (primitive)" : "") + (requiredTypeClassname != null ? " " + requiredTypeClassname : "")
				+ (parametrizedTypes != null ? " " + Arrays.toString(parametrizedTypes) : "");
	}
}
