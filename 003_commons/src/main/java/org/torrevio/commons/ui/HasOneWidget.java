package org.torrevio.commons.ui;

/**
 * Holds a single content widget, set and read as IsWidget.
 */
public interface HasOneWidget {

  /**
   * Sets a certain view content
   * 
   * @param widget
   *            the content to show
   */
  void setWidget(IsWidget widget);

  IsWidget getWidget();

}
