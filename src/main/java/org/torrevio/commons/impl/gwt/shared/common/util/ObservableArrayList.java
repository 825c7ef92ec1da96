package org.torrevio.commons.impl.gwt.shared.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

import org.torrevio.commons.model.features.ObservableOperation;

/**
 * An ArrayList with the API of {@link Observable}: every change sets it changed and notifies its
 * observers with an {@link ObservableChange}. Java allows one superclass, so the Observable is a
 * delegate, and it is the one that observers receive.
 */
public class ObservableArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * An Observable whose changed flag the collection can set.
	 */
	static class Notifier extends Observable {
		@Override
		protected synchronized void setChanged() {
			super.setChanged();
		}
	}

	private final transient Notifier notifier = new Notifier();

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

	private void changed(ObservableOperation operation, Integer index, Collection<?> elements) {
		setChanged();
		notifyObservers(new ObservableChange(operation, index, elements));
	}

	@Override
	public boolean add(E element) {
		super.add(element);
		changed(ObservableOperation.Add, size() - 1, Collections.singletonList(element));
		return true;
	}

	@Override
	public void add(int index, E element) {
		super.add(index, element);
		changed(ObservableOperation.Add, index, Collections.singletonList(element));
	}

	@Override
	public boolean addAll(Collection<? extends E> elements) {
		int index = size();
		boolean modified = super.addAll(elements);
		if (modified) {
			changed(ObservableOperation.Add, index, new ArrayList<E>(elements));
		}
		return modified;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> elements) {
		boolean modified = super.addAll(index, elements);
		if (modified) {
			changed(ObservableOperation.Add, index, new ArrayList<E>(elements));
		}
		return modified;
	}

	@Override
	public E set(int index, E element) {
		E previous = super.set(index, element);
		changed(ObservableOperation.Update, index, Collections.singletonList(element));
		return previous;
	}

	@Override
	public E remove(int index) {
		E removed = super.remove(index);
		changed(ObservableOperation.Remove, index, Collections.singletonList(removed));
		return removed;
	}

	@Override
	public boolean remove(Object element) {
		int index = indexOf(element);
		if (index < 0) {
			return false;
		}
		remove(index);
		return true;
	}

	@Override
	public void clear() {
		if (!isEmpty()) {
			ArrayList<E> removed = new ArrayList<E>(this);
			super.clear();
			changed(ObservableOperation.Remove, null, removed);
		}
	}
}
