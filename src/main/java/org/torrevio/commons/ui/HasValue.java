/*
 * Gets and sets a single value of type D.
 */
package org.torrevio.commons.ui;

public interface HasValue<D> {

	void setValue(D newValue);

	D getValue();

}
