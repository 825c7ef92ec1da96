package org.torrevio.commons.japtsy.shared.model.domain;

/**
 * The kinds of data that JAPTSY transfers; sent by name.
 */
public enum JAPTSYDataType {
	Void, Byte, Char, Boolean, Double, Integer, Float, Short, Long, BigDecimal, String, Enum, Date, Set, List, Array, Interface, ObjectClass
}
