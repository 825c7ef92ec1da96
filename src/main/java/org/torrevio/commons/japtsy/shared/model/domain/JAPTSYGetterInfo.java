package org.torrevio.commons.japtsy.shared.model.domain;

/**
 * A property value read from an object, with its type.
 */
public class JAPTSYGetterInfo {
	private Object value;
	private JAPTSYDataTypeInfo dataTypeInfo;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public JAPTSYDataTypeInfo getDataTypeInfo() {
		return dataTypeInfo;
	}

	public void setDataTypeInfo(JAPTSYDataTypeInfo dataTypeInfo) {
		this.dataTypeInfo = dataTypeInfo;
	}
}
