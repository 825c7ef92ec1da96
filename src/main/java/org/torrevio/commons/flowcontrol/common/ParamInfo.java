/*
 * Describes one parameter by its name, type and whether it is required.
 */
package org.torrevio.commons.flowcontrol.common;

public @interface ParamInfo {
	String name();
	Class<?> type();
	String description() default "";
	boolean required();
	Class<?> collectionOf() default Object.class;
}
