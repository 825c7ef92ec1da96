/*
 * Lets a GWT ActivityManager take its display as a framework IsWidget. It keeps that wrapper for
 * getDisplay and hands the underlying widget to GWT's own setDisplay.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol.activitymapper;

import com.google.gwt.activity.shared.ActivityManager;
import com.google.gwt.activity.shared.ActivityMapper;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.web.bindery.event.shared.EventBus;

import org.torrevio.commons.flowcontrol.activitymapper.IsActivityManager;
import org.torrevio.commons.ui.IsWidget;

public class GWTActivityManager extends ActivityManager implements IsActivityManager {

	private IsWidget display;
	
	public GWTActivityManager(ActivityMapper mapper, EventBus eventBus) {
		super(mapper, eventBus);
	}
	
	@Override
	public void setDisplay(IsWidget display) {
		this.display =display;
		Object widget = display.asWidget();
		// The assert only runs when assertions are enabled. Otherwise a widget that is not
		// AcceptsOneWidget fails at the cast with a ClassCastException.
		assert (widget instanceof AcceptsOneWidget): "Desktop display should be an instance of "+AcceptsOneWidget.class.getName();
		setDisplay((AcceptsOneWidget)widget);
	}
	
	@Override
	public IsWidget getDisplay() {
		return display;
	}
}
