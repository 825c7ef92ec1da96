package org.torrevio.commons.model.globaldata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker interface to be implemented by the enums whose values identify
 * the global data in the front end architecture.
 */
public interface IsGlobalData {
	/**
	 * Annotation for making clear:
	 * <ul>
	 * <li>what class has the field (or the class itself)
	 * <li>the nature of the field value
	 * ( has a type and eventually a generic type for the collection case)
	 *
	 */
	@Target({ElementType.TYPE, ElementType.FIELD})
	@Retention(RetentionPolicy.SOURCE)
	public @interface GlobalDataType{
		// With SOURCE retention, the compiler drops this annotation, so it only documents and
		// cannot be read by reflection.
		Class<?> value();
		// Object.class means no element type was given.
		Class<?> collectionOf() default Object.class;
	}
}
