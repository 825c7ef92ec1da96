/*
 * Presents a GWT SetSelectionModel as a java.util.Set, so code written against sets can read and
 * change what is selected. Every query asks the model for getSelectedSet() afresh on each call,
 * and every change is turned into setSelected or clear calls on the model. The model is the only
 * holder of state, and getWrappedSelectionModel hands back that same model.
 */
package org.torrevio.commons.impl.gwt.shared.common.util;

import com.google.gwt.view.client.SetSelectionModel;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Set view wrapping a SetSelectionModel; changes to the set select or deselect items in the model.
 */
public class WrappedSelectionModelAsSet<E> implements Set<E> {

    /**
     * The only state; the wrapper keeps no copy of the selection.
     */
    private SetSelectionModel<E> selectionModel;

    public WrappedSelectionModelAsSet(final SetSelectionModel<E> selectionModel) {
        this.selectionModel = selectionModel;
    }

    @Override
    public int size() {
        return selectionModel.getSelectedSet().size();
    }

    @Override
    public boolean isEmpty() {
        return selectionModel.getSelectedSet().isEmpty();
    }

    @Override
    public boolean contains(final Object o) {
        return selectionModel.getSelectedSet().contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return selectionModel.getSelectedSet().iterator();
    }

    @Override
    public Object[] toArray() {
        return selectionModel.getSelectedSet().toArray();
    }

    @Override
    public <T> T[] toArray(final T[] a) {
        return selectionModel.getSelectedSet().toArray(a);
    }

    @Override
    public boolean add(final E e) {
        // Selection goes through the model, and the result is true whether or not e was already
        // selected.
        selectionModel.setSelected(e, true);
        return true;
    }

    @Override
    public boolean remove(final Object o) {
        selectionModel.setSelected((E) o, false);
        return true;
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        return selectionModel.getSelectedSet().containsAll(c);
    }

    @Override
    public boolean addAll(final Collection<? extends E> c) {
        for (final E e : c) {
            selectionModel.setSelected(e, true);
        }
        return true;
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        final Set<E> selectedSet = selectionModel.getSelectedSet();
        for (final E e : selectedSet) {
            // Items in c stay selected and all others are deselected; with selection {a, b} and c
            // holding only b, a is deselected and b is set selected again.
            selectionModel.setSelected(e, c.contains(e));
        }
        return true;
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        for (final Object o : c) {
            selectionModel.setSelected((E) o, false);
        }
        return true;
    }

    @Override
    public void clear() {
        // Uses the model's own clear, which drops the whole selection in one call.
        selectionModel.clear();
    }

    // custom access

    public SetSelectionModel<E> getWrappedSelectionModel() {
        return selectionModel;
    }

}
