package org.torrevio.commons.ui;

/**
 * asWidget returns Object, so callers cast to the platform's widget type.
 */
public interface IsWidget {

  /**
   * 
   * @return the object to be managed by the platform
   */
  Object asWidget();

}
