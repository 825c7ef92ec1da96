package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.user.client.TakesValue;

import org.torrevio.commons.ui.HasValue;

/**
 * Adapts a GWT TakesValue to the library's HasValue. Setting a value does no conversion and no
 * checking of its own.
 */
public class HasValueWrapper<D> implements HasValue<D> {

	private TakesValue<D> wrapped;

	private HasValueWrapper(TakesValue<D> wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public void setValue(D value) {
		wrapped.setValue(value);
	}

	@Override
	public D getValue() {
		return wrapped.getValue();
	}

	public static <D> HasValue<D> from(TakesValue<D> gwtHasValue) {
		return new HasValueWrapper<D>(gwtHasValue);
	}
}
