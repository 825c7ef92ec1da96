package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.UIObject;

import org.torrevio.commons.ui.HasStorage;
import org.torrevio.commons.ui.HasVisibility;

/**
 * wrapper for gwt HasVisibility object
 * 
 */
public class HasVisibilityWrapper implements HasVisibility {

	private com.google.gwt.user.client.ui.HasVisibility wrapped;

	private HasVisibilityWrapper(com.google.gwt.user.client.ui.HasVisibility wrapped) {
		this.wrapped = wrapped;
	}

	public void setVisible(boolean visible) {
		wrapped.setVisible(visible);
	}

	public boolean isVisible() {
		return wrapped.isVisible();
	}

	/**
	 * factory method for instantiate a wrapper for a gwt HasVisibility object
	 * 
	 * @param gwtHasVisibility
	 *            gwt HasVisibility object
	 * @return wrapper object for a gwt HasVisibility object
	 */
	public static HasVisibility from(com.google.gwt.user.client.ui.HasVisibility gwtHasVisibility) {
		return new HasVisibilityWrapper(gwtHasVisibility);
	}

	/**
	 * factory method for instantiate a wrapper for a gwt HasVisibility object
	 * 
	 * @param gwtHasVisibility
	 *            gwt HasVisibility object
	 * @param cache
	 *            cache storage
	 * @return wrapper object for a gwt HasVisibility object
	 */
	public static HasVisibility from(com.google.gwt.user.client.ui.HasVisibility gwtHasVisibility, HasStorage cache) {
		Object obj = cache.retrieve(gwtHasVisibility);
		// The cache is keyed by the GWT object. A cached entry that is not a HasVisibility is
		// overwritten with a new wrapper.
		HasVisibility hasVisibility = (obj instanceof HasVisibility) ? (HasVisibility) obj : null;

		if (hasVisibility == null) {
			hasVisibility = new HasVisibilityWrapper(gwtHasVisibility);
			cache.store(gwtHasVisibility, hasVisibility);
		}

		return hasVisibility;
	}

	/**
	 * set visibility for multiple gwt HasVisibility objects
	 * 
	 * @param visible
	 *            visibility
	 * @param gwtHasVisibilityArray
	 *            object on which visibility needs to be set
	 */
	public static void setVisible(boolean visible, com.google.gwt.user.client.ui.HasVisibility... gwtHasVisibilityArray) {
		// A null array does nothing. A null element inside it throws a NullPointerException.
		if (gwtHasVisibilityArray != null) {
			for (com.google.gwt.user.client.ui.HasVisibility gwtHasVisibility : gwtHasVisibilityArray) {
				gwtHasVisibility.setVisible(visible);
			}
		}
	}

	/**
	 * create {@link HasVisibility} wrapper from GWT Element object
	 * 
	 * @param gwtElement
	 *            GWT element
	 * @return wrapper class of GWT Element
	 */
	public static HasVisibility from(final Element gwtElement) {
		// Element has no HasVisibility, so the UIObject static helpers act on the element
		// directly. Each call makes a new wrapper, which is not cached.
		return new HasVisibilityWrapper(new com.google.gwt.user.client.ui.HasVisibility() {
			@Override
			public boolean isVisible() {
				return UIObject.isVisible(gwtElement);
			}

			@Override
			public void setVisible(boolean visible) {
				UIObject.setVisible(gwtElement, visible);
			}
		});
	}

}
