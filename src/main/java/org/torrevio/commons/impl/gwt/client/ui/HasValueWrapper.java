package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.user.client.TakesValue;
import com.google.gwt.user.client.ui.HasText;

import org.torrevio.commons.ui.HasStorage;
import org.torrevio.commons.ui.HasValue;

/**
 * {@link HasValue} wrapper for GWT value objects.
 * 
 * @param <D>
 *            value data type
 */
public class HasValueWrapper<D> implements HasValue<D> {

	private TakesValue<D> wrapped;
	/**
	 * A null value means only a TakesValue was wrapped, so a plain setValue is used. Only the
	 * HasValue constructor sets it.
	 */
	private Boolean fireEvents;

	private HasValueWrapper(TakesValue<D> wrapped) {
		this.wrapped = wrapped;
	}

	private HasValueWrapper(com.google.gwt.user.client.ui.HasValue<D> wrapped, boolean defaultFireEvents) {
		this(wrapped);
		this.fireEvents = defaultFireEvents;
	}

	public void setValue(D value) {
		// The cast below holds because fireEvents is non-null only when a GWT HasValue was
		// wrapped.
		if (fireEvents == null) {
			wrapped.setValue(value);
		} else {
			((com.google.gwt.user.client.ui.HasValue) wrapped).setValue(value, fireEvents);
		}
	}

	@Override
	public D getValue() {
		return wrapped.getValue();
	}

	/**
	 * factory method for instantiate {@link HasValueWrapper} with GWT
	 * {@link TakesValue} wrapped object
	 * 
	 * @param gwtHasValue
	 *            HasValue GWT object
	 * @return wrap object of GWT HasValue
	 */
	public static <D> HasValue<D> from(TakesValue<D> gwtHasValue) {
		return new HasValueWrapper<D>(gwtHasValue);
	}

	/**
	 * factory method for instantiate {@link HasValueWrapper} with GWT
	 * {@link HasValue} wrapped object
	 * 
	 * @param gwtHasValue
	 *            HasValue GWT object
	 * @param fireEvents
	 *            indicates default fire events value on value set to gwt object
	 * @return wrap object of GWT HasValue
	 */
	public static <D> HasValue<D> from(com.google.gwt.user.client.ui.HasValue<D> gwtHasValue, boolean fireEvents) {
		return new HasValueWrapper<D>(gwtHasValue, fireEvents);
	}

	/**
	 * factory method for instantiate {@link HasValueWrapper} with GWT
	 * {@link TakesValue} wrapped object
	 * 
	 * @param gwtTakesValue
	 *            TakesValue GWT object
	 * @param cache
	 *            cache storage for reusing objects
	 * @return wrap object of GWT TakesValue
	 */
	public static <D> HasValue<D> from(TakesValue<D> gwtTakesValue, HasStorage cache) {
		Object obj = cache.retrieve(gwtTakesValue);
		// Only a HasValueWrapper counts as a hit. An anonymous HasValue that fromText cached for
		// the same object is replaced here.
		HasValueWrapper<D> hasValue = (obj instanceof HasValueWrapper<?>) ? (HasValueWrapper<D>) obj : null;

		if (hasValue == null) {
			hasValue = new HasValueWrapper<D>(gwtTakesValue);
			cache.store(gwtTakesValue, hasValue);
		}

		return hasValue;
	}

	/**
	 * factory method for instantiate {@link HasValueWrapper} with GWT
	 * {@link HasValue} wrapped object
	 * 
	 * @param gwtHasValue
	 *            HasValue GWT object
	 * @param fireEvents
	 *            indicates default fire events value on value set to gwt object
	 * @param cache
	 *            cache storage for reusing objects
	 * @return wrap object of GWT HasValue
	 */
	public static <D> HasValue<D> from(com.google.gwt.user.client.ui.HasValue<D> gwtHasValue, boolean fireEvents,
			HasStorage cache) {
		Object obj = cache.retrieve(gwtHasValue);
		// A wrapper found in the cache is returned as is. This fireEvents argument is used only
		// when the wrapper is first created, and an earlier TakesValue wrapper keeps firing no
		// events.
		HasValueWrapper<D> hasValue = (obj instanceof HasValueWrapper<?>) ? (HasValueWrapper<D>) obj : null;

		if (hasValue == null) {
			hasValue = new HasValueWrapper<D>(gwtHasValue, fireEvents);
			cache.store(gwtHasValue, hasValue);
		}

		return hasValue;
	}

	/**
	 * set value to all GWT HasValue objects
	 * 
	 * @param fireEvents
	 *            indicates if value set event would be fired
	 * @param value
	 *            value to set
	 * @param gwtHasValueArray
	 *            GWT HasValue objects to which value need to be set
	 */
	public static <D> void setValue(boolean fireEvents, D value,
			com.google.gwt.user.client.ui.HasValue<D>... gwtHasValueArray) {
		// A null array does nothing. A null element throws a NullPointerException.
		if (gwtHasValueArray != null) {
			for (com.google.gwt.user.client.ui.HasValue<D> gwtHasValue : gwtHasValueArray) {
				gwtHasValue.setValue(value, fireEvents);
			}
		}
	}

	/**
	 * set value to all GWT TakesValue objects
	 * 
	 * @param value
	 *            value to set
	 * @param gwtTakesValueArray
	 *            GWT TakesValue objects to which value need to be set
	 */
	public static <D> void setValue(D value, TakesValue<D>... gwtTakesValueArray) {
		// A null array does nothing. A null element throws a NullPointerException.
		if (gwtTakesValueArray != null) {
			for (TakesValue<D> gwtTakesValue : gwtTakesValueArray) {
				gwtTakesValue.setValue(value);
			}
		}
	}

	/**
	 * creates wrapper from GWT {@link HasText} object
	 * 
	 * @param gwtHasText
	 *            GWT object
	 * @param cache
	 *            cache storage for reusing {@link HasValue} object instances
	 * @return wrapper class for GWT object
	 */
	public static <D> HasValue<D> fromText(final HasText gwtHasText, HasStorage cache) {
		// A null value is shown as an empty string.
		return fromText(gwtHasText, cache, "");
	}

	/**
	 * creates wrapper from GWT {@link HasText} object
	 * 
	 * @param gwtHasText
	 *            GWT object
	 * @param cache
	 *            cache storage for reusing {@link HasValue} object instances
	 * @param emptyValueString
	 *            String which represents empty value
	 * @return wrapper class for GWT object
	 */
	public static <D> HasValue<D> fromText(final HasText gwtHasText, HasStorage cache,
			final String emptyValueString) {
		Object obj = cache.retrieve(gwtHasText);
		// Any cached HasValue is reused, including a HasValueWrapper for the same object. The cast
		// to D is unchecked.
		HasValue<D> hasValue = (obj instanceof HasValue<?>) ? (HasValue<D>) obj : null;

		if (hasValue == null) {
			hasValue = new HasValue<D>() {

				// getValue returns the last value set, not the current text. Text changed
				// elsewhere never shows up here.
				private D value;

				public void setValue(D value) {
					this.value = value;
					// For example, the Integer 5 is shown as "5", and null is shown as
					// emptyValueString.
					gwtHasText.setText((value != null) ? value.toString() : emptyValueString);
				}

				@Override
				public D getValue() {
					return value;
				}
			};
			cache.store(gwtHasText, hasValue);
		}

		return hasValue;
	}

}
