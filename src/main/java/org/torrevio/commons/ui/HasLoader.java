/*
 * Toggles and queries a loading state flag.
 */
package org.torrevio.commons.ui;

public interface HasLoader {

  void setLoading(boolean loading);

  boolean isLoading();

}
