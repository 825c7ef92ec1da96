package org.torrevio.commons.japtsy.shared.model.domain;

import java.util.List;

/**
 * A change of one property of an entity: a new value, or the operations made on its collection. An
 * entity keeps one change per property, so changes are equal by property name.
 */
public class JAPTSYObjectChange extends JAPTSYObjectProperty {
	private static final long serialVersionUID = 1L;

	private JAPTSYChangeType changeType = JAPTSYChangeType.VALUE_REPLACED;
	private List<JAPTSYObjectOperation> operations;

	public JAPTSYChangeType getChangeType() {
		return changeType;
	}

	public void setChangeType(JAPTSYChangeType changeType) {
		this.changeType = changeType;
	}

	public List<JAPTSYObjectOperation> getOperations() {
		return operations;
	}

	public void setOperations(List<JAPTSYObjectOperation> operations) {
		this.operations = operations;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof JAPTSYObjectChange && String.valueOf(getPropertyName()).equals(String.valueOf(((JAPTSYObjectChange) obj).getPropertyName()));
	}

	@Override
	public int hashCode() {
		return String.valueOf(getPropertyName()).hashCode();
	}
}
