/*
 * Feeds a GWT cell display page by page. On each range change, it reads the first registered range
 * and widens it using the paged data provider's minimum visible index and minimum fetch length. It
 * then asks the provider to fetch that window. On success, the row count comes from the provider's
 * total count rather than the page size, is marked exact, and the page is written at the start
 * index of its fetch. Failures go to the overridable onFailure, which by default rethrows them
 * wrapped in a RuntimeException.
 */
package org.torrevio.commons.impl.gwt.client.model.dataprovider;

import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.ProvidesKey;
import com.google.gwt.view.client.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.torrevio.commons.flowcontrol.common.Callback;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;
import org.torrevio.commons.model.dataprovider.PagedDataProvider;
import org.torrevio.commons.ui.HasPagedDataProvider;

public class AsyncPagedDataProvider<T, O extends Enum<? extends O> & IsOperation> extends AsyncDataProvider<T> {
	private final HasPagedDataProvider<T> hasPagedDataProvider;
	/**
	 * One callback per fetch: its rows are placed at the start that the fetch asked for, even when
	 * the range has changed since.
	 */
	private Callback<Collection<T>, Throwable> callback(final long start) {
		return new Callback<Collection<T>, Throwable>() {
		@Override
		public void onSuccess(final Collection<T> pageData) {
			PagedDataProvider<T> pagedDataProvider = hasPagedDataProvider.getPagedDataProvider();
			if (pagedDataProvider != null) {
				@SuppressWarnings("unchecked")
				final List<T> elements = (pageData instanceof List) ? (List<T>) pageData
						: (pageData != null) ? new ArrayList<T>(pageData) : null;
				// The total comes from the provider, not from the page. For a total of 250 and a
				// 20-row page fetched at start 40, the row count is 250 and rows 40 to 59 are
				// replaced.
				final long rowCount = pagedDataProvider.getTotalCount();
				updateRowCount((int) rowCount, true);
				updateRowData((int) start, elements);
			}
		}

		@Override
		public void onFailure(final Throwable failure) {
			// Goes through the outer method so that a subclass override handles failures from
			// every fetch.
			AsyncPagedDataProvider.this.onFailure(failure);
		}
		};
	}
	private final O operation;
	private final String[] requiredProperties;
	private final OperationManagerTrigger<O> operationManager;

	/**
	 * Subclasses can override this to report failures instead of throwing.
	 */
	protected void onFailure(final Throwable failure) {
		throw new RuntimeException(failure);

	}

	public AsyncPagedDataProvider(final ProvidesKey<T> keyProvider,
			final HasPagedDataProvider<T> hasPagedDataProvider, final O operation,
			final OperationManagerTrigger<O> operationManager, String... requiredProperties) {
		super(keyProvider);
		this.hasPagedDataProvider = hasPagedDataProvider;
		this.operation = operation;
		this.operationManager = operationManager;
		this.requiredProperties = requiredProperties;
	}

	public AsyncPagedDataProvider(HasPagedDataProvider<T> hasPagedDataProvider, O operation,
			OperationManagerTrigger<O> operationManager, String... requiredProperties) {
		this.hasPagedDataProvider = hasPagedDataProvider;
		this.operation = operation;
		this.operationManager = operationManager;
		this.requiredProperties = requiredProperties;
	}

	@Override
	protected void onRangeChanged(final HasData<T> display) {
		PagedDataProvider<T> pagedDataProvider = hasPagedDataProvider.getPagedDataProvider();
		if (pagedDataProvider != null) {
			// Only the first range is used, even when several displays are attached.
			final Range range = getRanges()[0];
			// The start and length can only grow. With a minimum index of 10 and a visible start
			// of 0, the fetch begins at 10. With a minimum fetch length of 50 and a visible length
			// of 20, 50 rows are requested.
			final long start = Math.max(pagedDataProvider.getMinIndexVisibleRange(), range.getStart());
			final long length = Math.max(pagedDataProvider.getMinFecthLength(), range.getLength());
			pagedDataProvider.fetchData(callback(start), start, length, operation, operationManager, requiredProperties);
		}
	}
}
