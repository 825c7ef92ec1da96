package org.torrevio.commons.ui;

/**
 * Holds a single content widget, set and read as IsWidget. The names differ from the GWT widgets'
 * own setWidget/getWidget, which a GWT implementation inherits.
 */
public interface HasOneWidget {

  /**
   * Sets a certain view content
   * 
   * @param widget
   *            the content to show
   */
  void setSingleWidget(IsWidget widget);

  IsWidget getSingleWidget();

}
