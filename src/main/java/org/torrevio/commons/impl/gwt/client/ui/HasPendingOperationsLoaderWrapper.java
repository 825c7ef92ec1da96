/*
 * Works as a loading indicator driven by a count of pending operations rather than a single flag.
 * operationBeginning and operationFinished move the count up and down, and clearPendingOperations
 * resets it. Every change goes through setPendingOps, which clamps the count at zero and reapplies
 * visibility. Loading means a count above zero; not-loading items are hidden with their visibility
 * saved when loading starts, and loading items follow the flag.
 */
package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.user.client.ui.HasVisibility;

import org.torrevio.commons.ui.HasPendingOperationsLoader;
import org.torrevio.commons.ui.HasStorage;

public class HasPendingOperationsLoaderWrapper implements HasPendingOperationsLoader {

    /**
     * Allocated on the first loading call and reallocated whenever its length no longer matches
     * notLoadingArray.
     */
    private boolean[] previousVisibility;
    private HasVisibility[] notLoadingArray;
    private HasVisibility[] loadingArray;
    private int pendingOps;

    private HasPendingOperationsLoaderWrapper(final HasVisibility[] notLoading,
            final HasVisibility[] loading) {
        this.notLoadingArray = notLoading;
        this.loadingArray = loading;
    }

    @Override
    public void clearPendingOperations() {
        setPendingOps(0);
    }

    protected void setPendingOps(int pendingOps) {
        // Clamping keeps surplus operationFinished calls from driving the count negative, so
        // finishing at 0 stays at 0.
        if (pendingOps < 0)
            pendingOps = 0;
        // Read before the new count is stored, so visibility is saved only on the change from idle
        // to loading.
        boolean wasLoading = isLoading();
        this.pendingOps = pendingOps;
        boolean loading = isLoading();
        if (notLoadingArray != null) {
            for (int i = 0; i < notLoadingArray.length; i++) {
                final HasVisibility notLoadingV = notLoadingArray[i];
                if (loading) {
                    if (previousVisibility == null
                            || previousVisibility.length != notLoadingArray.length)
                        previousVisibility = new boolean[notLoadingArray.length];
                    // Only remember the visibility from before loading started
                    if (!wasLoading)
                        previousVisibility[i] = notLoadingV.isVisible();
                    notLoadingV.setVisible(false);
                } else {
                    // This runs on every call that ends idle, even from 0 to 0. Items with nothing
                    // saved are shown. For example, counts 0 to 1 save and hide, 1 to 2 and 2 to 1
                    // keep items hidden, and 1 to 0 restores the saved values.
                    if (previousVisibility != null
                            && previousVisibility.length == notLoadingArray.length)
                        notLoadingV.setVisible(previousVisibility[i]);
                    else
                        notLoadingV.setVisible(true);
                }
            }
        }
        if (loadingArray != null) {
            for (final HasVisibility loadingV : loadingArray)
                loadingV.setVisible(loading);
        }
    }

    @Override
    public boolean isLoading() {
        return pendingOps > 0;
    }

    @Override
    public int getPendingOpCount() {
        return pendingOps;
    }

    @Override
    public void operationBeginning() {
        // Two begins followed by one finish leave the count at 1, so the indicator still shows
        // loading.
        setPendingOps(pendingOps + 1);

    }

    @Override
    public void operationFinished() {
        setPendingOps(pendingOps - 1);

    }

    public static HasPendingOperationsLoader fromVisible(final HasVisibility indicator) {
        return fromVisibles((HasVisibility[]) null, new HasVisibility[] { indicator });
    }

    public static HasPendingOperationsLoader fromVisibles(
            final HasVisibility notLoadingIndicator, final HasVisibility loadingIndicator) {
        return fromVisibles(new HasVisibility[] { notLoadingIndicator }, new HasVisibility[] { loadingIndicator });
    }

    public static HasPendingOperationsLoader fromVisibles(
            final HasVisibility notLoadingIndicator, final HasVisibility[] loadingIndicators) {
        return fromVisibles(new HasVisibility[] { notLoadingIndicator }, loadingIndicators);
    }

    public static HasPendingOperationsLoader fromVisibles(
            final HasVisibility[] notLoadingIndicators, final HasVisibility loadingIndicator) {
        return fromVisibles(notLoadingIndicators, new HasVisibility[] { loadingIndicator });
    }

    public static HasPendingOperationsLoader fromVisibles(
            final HasVisibility[] notLoadingIndicators, final HasVisibility[] loadingIndicators) {
        return new HasPendingOperationsLoaderWrapper(notLoadingIndicators, loadingIndicators);
    }

    public static HasPendingOperationsLoader fromVisible(final HasVisibility indicator,
            final HasStorage cache) {

        // The indicator is the key, so later calls share one counter for that indicator.
        final Object cached = cache.retrieve(indicator);
        HasPendingOperationsLoader hasLoader =
                cached instanceof HasPendingOperationsLoader ? (HasPendingOperationsLoader) cached
                        : null;
        if (hasLoader == null) {
            hasLoader = fromVisible(indicator);
            cache.store(indicator, hasLoader);
        }

        return hasLoader;
    }

}
