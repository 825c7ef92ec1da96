/*
 * Adds to a GWT Activity a view of type V and a sub place token, which a SubPlaceTokenHandler can
 * apply to that view.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol.activitymapper;

import com.google.gwt.activity.shared.Activity;

import org.torrevio.commons.flowcontrol.activitymapper.IsActivity;
import org.torrevio.commons.ui.IsWidget;

public interface AppActivity<V extends IsWidget> extends Activity, IsActivity {

	public interface SubPlaceTokenHandler<V extends IsWidget> {
		void handleSubPlaceToken(V view, String subPlaceToken);
	}
	
	/**
	 * The mapper passes the part of the place token after the first ':', or null when there is
	 * none.
	 */
	void setSubPlaceToken(String subPlaceToken);
	
	V getView();
	
	public void setSubPlaceTokenHandler(SubPlaceTokenHandler<V> subPlaceTokenHandler);
}
