/*
 * Feeds a GWT cell display with a whole list fetched on demand. Each time the display's visible
 * range changes, onRangeChanged asks whichever data provider hasDataProvider holds at that moment
 * to fetch data. The call passes the shared callback, the operation, the operation manager and the
 * required property names. When the fetch succeeds, the callback reports the list size as the
 * exact row count and writes every row from index 0, so the requested range plays no part in what
 * is fetched or shown. If the data provider is null at either point, nothing is fetched or pushed.
 */
package org.torrevio.commons.impl.gwt.client.model.dataprovider;

import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.ProvidesKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;
import org.torrevio.commons.model.dataprovider.DataProvider;
import org.torrevio.commons.ui.HasDataProvider;

public class AsyncListDataProvider<T, O extends Enum<? extends O> & IsOperation> extends
        AsyncDataProvider<T> {
    /**
     * The provider is looked up through this holder on every range change and every success, so it
     * can be replaced or cleared between calls without rebuilding this object.
     */
    private final HasDataProvider<List<T>> hasDataProvider;
    /**
     * One callback instance is shared by all fetches, so results from overlapping fetches all
     * write to the same rows.
     */
    private final Receiver<List<T>> callback = new Receiver<List<T>>() {
        
        @Override
        public void success(final List<T> data) {
            final DataProvider<List<T>> dataProvider = hasDataProvider.getDataProvider();
            if (dataProvider != null) {
                // The full list is always placed from row 0 and never at the display's current
                // range start.
                final long start = 0;
                final List<T> elements =
                        (data instanceof List) ? data : (data != null) ? new ArrayList<T>(
                                data) : null;
                final long rowCount = elements.size();
                // Passing true marks the count as exact, so pagers treat the list size as the
                // total. For 12 returned items, the row count becomes 12 and rows 0 to 11 are
                // replaced.
                updateRowCount((int) rowCount, true);
                updateRowData((int) start, elements);
            }
        }
        
        @Override
        public void failure(final Throwable failure) {
            // A failed fetch propagates as an unchecked exception instead of being reported to the
            // display.
            throw new RuntimeException(failure);
            
        }
        
        @Override
        public void onEnd(final boolean success) {           
        }

        @Override
        public void constraintViolation(final Set<ConstraintViolation<?>> violations) {
            // Validation problems from the fetch surface as a ConstraintViolationException that
            // carries the given violation set.
            throw new ConstraintViolationException(violations);
        }
    };
    private final O operation;
    private final String[] requiredProperties;
    private final OperationManagerTrigger<O> operationManager;

    public AsyncListDataProvider(final ProvidesKey<T> keyProvider,
            final HasDataProvider<List<T>> hasDataProvider, final O operation,
            final OperationManagerTrigger<O> operationManager, String... requiredProperties) {
        super(keyProvider);
        this.hasDataProvider = hasDataProvider;
        this.operation = operation;
        this.operationManager = operationManager;
        this.requiredProperties = requiredProperties;
    }

    /**
     * Uses the superclass constructor that takes no key provider.
     */
    public AsyncListDataProvider(HasDataProvider<List<T>> hasDataProvider, O operation,
            OperationManagerTrigger<O> operationManager, String... requiredProperties) {
        this.hasDataProvider = hasDataProvider;
        this.operation = operation;
        this.operationManager = operationManager;
        this.requiredProperties = requiredProperties;
    }

    @Override
    protected void onRangeChanged(final HasData<T> display) {
        final DataProvider<List<T>> dataProvider = hasDataProvider.getDataProvider();
        if (dataProvider != null)
            dataProvider.fetchData(callback, operation, operationManager, requiredProperties);
    }
}
