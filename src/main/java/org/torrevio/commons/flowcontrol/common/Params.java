package org.torrevio.commons.flowcontrol.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SOURCE retention drops this annotation at compile time, so only source-level tools can see it.
 * Runtime reflection never can.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface Params {
	Class<?>[] value() default {};

	/**
	 * If used with an {@link Inject} or {@link InjectAsProvider} field, the {@link Provider} will provide a list of
	 * objects of this type.
	 */
	Class<?> collectionOf() default Object.class;
	ParamInfo[] paramInfo() default {};
}
