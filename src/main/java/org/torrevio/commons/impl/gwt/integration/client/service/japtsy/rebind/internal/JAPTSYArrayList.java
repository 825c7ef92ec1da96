/*
 * Observable list that also records each change, as a changed flag and a list of operation
 * records. A change-tracking consumer can ask whether the list changed and what operations were
 * made, then call reset() to start over. The change type is always reported as OPERATION_MADE.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal;

import java.util.ArrayList;
import java.util.List;

import org.torrevio.commons.impl.gwt.shared.common.util.ObservableArrayList;
import org.torrevio.commons.impl.gwt.shared.common.util.ObservableChange;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYProvidesChangesControl;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYChangeType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectOperation;

public class JAPTSYArrayList<E> extends ObservableArrayList<E> implements JAPTSYProvidesChangesControl{

	private boolean changed=false;
	private List<JAPTSYObjectOperation> operations;

	public JAPTSYArrayList() {
		super();
	}



	@Override
    protected synchronized void setChanged() {
        super.setChanged();
        // Set on every change the superclass signals, and it stays true until reset() is called.
        changed=true;
    }


	@Override
	public void reset() {
		changed=false;
		// Dropping the list, not clearing it, means the next getOperations() builds a fresh empty
		// one.
		operations=null;		
	}
	
	@Override
	public boolean hasChanges() {
		return changed;
	}


	@Override
	public void notifyObservers(Object arg) {
		// Observers are notified first. The cast follows, so an argument that is not an
		// ObservableChange throws ClassCastException only after observers have run.
		super.notifyObservers(arg);
		//se llenan las operaciones
		ObservableChange oc=(ObservableChange) arg;
		// Each element gets its own record with the same operation and index. Example: a change of
		// three elements at index 2 adds three records, each with explicit index 2.
		for (Object elm:oc.getElements()){
			JAPTSYObjectOperation oo=new JAPTSYObjectOperation();
			oo.setElement(elm);
			oo.setOperation(oc.getOperation());
			oo.setExplicitIndex(oc.getIndex());
			getOperations().add(oo);
		}
	}


	@Override
	public JAPTSYChangeType getChangeType() {
		return JAPTSYChangeType.OPERATION_MADE;
	}


	@Override
	public List<JAPTSYObjectOperation> getOperations() {
		// Created lazily so that reset() can release the list; this method never returns null.
		if (operations==null){
			operations=new ArrayList<JAPTSYObjectOperation>();
		}
		return operations;
	}



}
