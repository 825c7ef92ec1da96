package org.torrevio.commons.impl.gwt.shared.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

import org.torrevio.commons.model.features.ObservableOperation;

/**
 * A HashSet with the API of {@link Observable}: every change sets it changed and notifies its
 * observers with an {@link ObservableChange}, which has no index.
 */
public class ObservableHashSet<E> extends HashSet<E> {

	private static final long serialVersionUID = 1L;

	private final transient ObservableArrayList.Notifier notifier = new ObservableArrayList.Notifier();

	public void addObserver(Observer observer) {
		notifier.addObserver(observer);
	}

	protected synchronized void setChanged() {
		notifier.setChanged();
	}

	/**
	 * Tells the observers of the change when the collection has changed.
	 */
	public void notifyObservers(Object change) {
		notifier.notifyObservers(change);
	}

	private void changed(ObservableOperation operation, Collection<?> elements) {
		setChanged();
		notifyObservers(new ObservableChange(operation, null, elements));
	}

	/**
	 * addAll goes through here too, one element at a time.
	 */
	@Override
	public boolean add(E element) {
		boolean added = super.add(element);
		if (added) {
			changed(ObservableOperation.Add, Collections.singletonList(element));
		}
		return added;
	}

	@Override
	public boolean remove(Object element) {
		boolean removed = super.remove(element);
		if (removed) {
			changed(ObservableOperation.Remove, Collections.singletonList(element));
		}
		return removed;
	}

	@Override
	public void clear() {
		if (!isEmpty()) {
			ArrayList<E> removed = new ArrayList<E>(this);
			super.clear();
			changed(ObservableOperation.Remove, removed);
		}
	}
}
