package org.torrevio.commons.flowcontrol.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SOURCE retention means the compiler drops this annotation, so reflection never sees it at
 * runtime.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface Params {

  /**
   * return {@code Class<?>[]}
   */
  abstract Class<?>[] value();
}
