/*
 * Reports the browser window's client width and height, read from GWT's Window on every call, so
 * no size is stored.
 */
package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.user.client.Window;

import org.torrevio.commons.ui.HasSize;

/**
 * class for getting browser window size
 * 
 */
public class WindowBrowserHasSize implements HasSize {

	public int getWidth() {
		return Window.getClientWidth();
	}

	public int getHeight() {
		return Window.getClientHeight();
	}

}
