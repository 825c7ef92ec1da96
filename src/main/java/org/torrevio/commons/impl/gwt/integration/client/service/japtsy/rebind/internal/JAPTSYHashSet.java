/*
 * A hash set that records whether it has been modified and logs one JAPTSYObjectOperation per
 * element reported in each observer notification, so its changes can be reported through
 * JAPTSYProvidesChangesControl.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal;

import java.util.ArrayList;
import java.util.List;

import org.torrevio.commons.impl.gwt.shared.common.util.ObservableChange;
import org.torrevio.commons.impl.gwt.shared.common.util.ObservableHashSet;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYProvidesChangesControl;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYChangeType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectOperation;

public class JAPTSYHashSet<E> extends ObservableHashSet<E> implements JAPTSYProvidesChangesControl {

	private boolean changed = false;
	/**
	 * Created lazily by getOperations and set back to null by reset.
	 */
	private List<JAPTSYObjectOperation> operations;

	public JAPTSYHashSet() {
		super();
	}


	@Override
	protected synchronized void setChanged() {
		super.setChanged();
		// Once set, the flag stays true until reset is called.
		changed = true;
	}
		
	public void reset() {
		changed = false;
		operations = null;
	}

	public boolean hasChanges() {
		return changed;
	}

	@Override
	public void notifyObservers(Object arg) {
		super.notifyObservers(arg);
		
		// arg must be an ObservableChange. Observers are notified before the cast.
		ObservableChange oc = (ObservableChange)arg;
		
		// Each element gets its own entry, and all entries from one notification share its
		// operation and index.
		for (Object elm:oc.getElements()) {
			JAPTSYObjectOperation oo = new JAPTSYObjectOperation();
			
			oo.setElement(elm);
			oo.setOperation(oc.getOperation());
			oo.setExplicitIndex(oc.getIndex());
			
			getOperations().add(oo);
		}
	}

	public JAPTSYChangeType getChangeType() {
		// Always OPERATION_MADE, whether or not anything has changed.
		return JAPTSYChangeType.OPERATION_MADE;
	}

	public List<JAPTSYObjectOperation> getOperations() {
		if (operations==null) {
			operations = new ArrayList<JAPTSYObjectOperation>();
		}
		
		return operations;
	}
}
