package org.torrevio.commons.japtsy.shared.model.domain;

import java.util.List;

/**
 * A stored entity sent back by the client: its id and the changes made to it.
 */
public class PersistedEntity extends EntityReference {
	private List<JAPTSYObjectChange> changes;

	public PersistedEntity() {
		setPersisted(true);
	}

	public List<JAPTSYObjectChange> getChanges() {
		return changes;
	}

	public void setChanges(List<JAPTSYObjectChange> changes) {
		this.changes = changes;
	}
}
