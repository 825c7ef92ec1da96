/*
 * A partial PlaceController.Delegate that forwards window-closing handler registration to GWT's
 * default delegate and leaves confirm to concrete subclasses.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol.placecontroller;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Window;

public abstract class DelegateAdapter implements PlaceController.Delegate {
	/**
	 * Built through GWT.create, so deferred binding picks the default delegate implementation.
	 */
	private PlaceController.Delegate defaultDelegate = GWT.create(PlaceController.DefaultDelegate.class);

	@Override
	public HandlerRegistration addWindowClosingHandler(Window.ClosingHandler handler) {
		return defaultDelegate.addWindowClosingHandler(handler);
	}
}
