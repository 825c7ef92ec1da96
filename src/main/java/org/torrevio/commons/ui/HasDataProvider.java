package org.torrevio.commons.ui;

import org.torrevio.commons.model.dataprovider.DataProvider;

/**
 * Holds the provider of the data shown.
 */
public interface HasDataProvider<T> {

	DataProvider<T> getDataProvider();

	void setDataProvider(DataProvider<T> dataProvider);

}
