/*
 * Turns groups of items that can be shown or hidden into a loading indicator. While loading, the
 * not-loading items are hidden and the loading items are shown; when loading ends, the hidden
 * items get back the visibility they had before. Raw DOM elements are adapted by
 * ElementHasVisibility through UIObject's static visibility helpers. The single-item overloads
 * wrap their arguments in one-element arrays and all reach the array-and-array constructor. The
 * caching overloads keep one loader per indicator in a HasStorage.
 */
package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.UIObject;

import org.torrevio.commons.ui.HasLoader;
import org.torrevio.commons.ui.HasStorage;

public class HasLoaderWrapper implements HasLoader {

	/**
	 * Gives a plain DOM element the HasVisibility form so that elements and widgets share the same
	 * loader logic.
	 */
	private static final class ElementHasVisibility implements HasVisibility {
		private final Element element;

		private ElementHasVisibility(final Element element) {
			this.element = element;
		}

		@Override
		public void setVisible(boolean visible) {
			UIObject.setVisible(element, visible);
		}

		@Override
		public boolean isVisible() {
			return UIObject.isVisible(element);
		}

	}

	/**
	 * One slot per not-loading item. A null slot means no visibility is saved, so this loader has
	 * not hidden that item.
	 */
	private final Boolean[] previousVisibility;
	private final HasVisibility[] notLoadingArray;
	private final HasVisibility[] loadingArray;
	private boolean loading;

	private HasLoaderWrapper(final HasVisibility[] notLoading, final HasVisibility[] loading) {
		notLoadingArray = notLoading;
		loadingArray = loading;
		// Stays null when there are no not-loading items, matching the null checks in setLoading.
		this.previousVisibility = notLoadingArray != null ? new Boolean[notLoadingArray.length] : null;
	}

	@Override
	public void setLoading(boolean loading) {
		if (notLoadingArray != null) {
			for (int i = 0; i < notLoadingArray.length; i++) {
				final HasVisibility notLoadingV = notLoadingArray[i];
				if (loading) {
					// Saving only into an empty slot keeps the original state across repeated
					// setLoading(true) calls. For example, a visible item stays recorded as
					// visible after two calls, even though the second call finds it already
					// hidden.
					if (previousVisibility[i] == null)
						previousVisibility[i] = notLoadingV.isVisible();
					notLoadingV.setVisible(false);
				} else {
					// Items are restored only if a value was saved, so setLoading(false) without a
					// prior true leaves them untouched. Clearing the slot lets the next loading
					// phase save afresh.
					if (previousVisibility[i] != null) {
						notLoadingV.setVisible(previousVisibility[i]);
						previousVisibility[i] = null;
					}
				}
			}
		}
		// Loading items just follow the flag and keep no saved state.
		if (loadingArray != null) {
			for (final HasVisibility loadingV : loadingArray)
				loadingV.setVisible(loading);
		}
		this.loading = loading;
	}

	@Override
	public boolean isLoading() {
		return loading;
	}

	public static HasLoader fromVisible(final HasVisibility indicator) {
		// The cast selects the array overload, and with no not-loading items only the indicator is
		// toggled.
		return fromVisibles((HasVisibility[]) null, new HasVisibility[] { indicator });
	}

	public static HasLoader fromVisibles(final HasVisibility notLoadingIndicator,
			final HasVisibility loadingIndicator) {
		return fromVisibles(new HasVisibility[] { notLoadingIndicator }, new HasVisibility[] { loadingIndicator });
	}

	public static HasLoader fromVisibles(final HasVisibility notLoadingIndicator,
			final HasVisibility[] loadingIndicators) {
		return fromVisibles(new HasVisibility[] { notLoadingIndicator }, loadingIndicators);
	}

	public static HasLoader fromVisibles(final HasVisibility[] notLoadingIndicators,
			final HasVisibility loadingIndicator) {
		return fromVisibles(notLoadingIndicators, new HasVisibility[] { loadingIndicator });
	}

	public static HasLoader fromVisibles(final HasVisibility[] notLoadingIndicators,
			final HasVisibility[] loadingIndicators) {
		return new HasLoaderWrapper(notLoadingIndicators, loadingIndicators);
	}


	public static HasLoader fromVisible(final HasVisibility indicator, final HasStorage cache) {

		// The indicator is the key, so only the first call for a given indicator builds a loader.
		// Later calls return that same loader along with its loading state.
		final Object cached = cache.retrieve(indicator);
		HasLoader hasLoader = cached instanceof HasLoader ? (HasLoader) cached : null;
		if (hasLoader == null) {
			hasLoader = fromVisible(indicator);
			cache.store(indicator, hasLoader);
		}

		return hasLoader;
	}

	public static HasLoader fromVisible(final com.google.gwt.dom.client.Element indicator) {
		// The Element array cast selects the Element overload, which converts both arrays.
		return fromVisibles((Element[]) null, new Element[] { indicator });
	}

	public static HasLoader fromVisibles(final com.google.gwt.dom.client.Element notLoadingIndicator,
			final com.google.gwt.dom.client.Element loadingIndicator) {
		return fromVisibles(new Element[] { notLoadingIndicator }, new Element[] { loadingIndicator });
	}

	public static HasLoader fromVisibles(final com.google.gwt.dom.client.Element notLoadingIndicator,
			final com.google.gwt.dom.client.Element[] loadingIndicators) {
		return fromVisibles(new Element[] { notLoadingIndicator }, loadingIndicators);
	}

	public static HasLoader fromVisibles(final com.google.gwt.dom.client.Element[] notLoadingIndicators,
			final com.google.gwt.dom.client.Element loadingIndicator) {
		return fromVisibles(notLoadingIndicators, new Element[] { loadingIndicator });
	}

	public static HasLoader fromVisibles(final com.google.gwt.dom.client.Element[] notLoadingIndicators,
			final com.google.gwt.dom.client.Element[] loadingIndicators) {
		return new HasLoaderWrapper(toHasVisiblity(notLoadingIndicators), toHasVisiblity(loadingIndicators));
	}

	/**
	 * A null array gives null, and any other array maps one element to one adapter in the same
	 * order.
	 */
	public static HasVisibility[] toHasVisiblity(final com.google.gwt.dom.client.Element[] elements) {
		final HasVisibility[] hvarray =
				elements != null ? new HasVisibility[elements.length] : null;
		if (hvarray != null) {
			for (int i = 0; i < elements.length; i++) {
				final com.google.gwt.dom.client.Element element = elements[i];
				hvarray[i] = new ElementHasVisibility(element);
			}
		}

		return hvarray;
	}

	public static HasLoader fromVisible(final com.google.gwt.dom.client.Element indicator,
			final HasStorage cache) {

		// Same caching pattern as the HasVisibility overload, in the same storage key space.
		final Object cached = cache.retrieve(indicator);
		HasLoader hasLoader = cached instanceof HasLoader ? (HasLoader) cached : null;
		if (hasLoader == null) {
			hasLoader = fromVisible(indicator);
			cache.store(indicator, hasLoader);
		}

		return hasLoader;
	}

}
