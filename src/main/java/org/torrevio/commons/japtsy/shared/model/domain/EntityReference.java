package org.torrevio.commons.japtsy.shared.model.domain;

/**
 * An entity as JSON refers to it: by its id, and whether it is stored on the server.
 */
public class EntityReference extends JAPTSYData {
	private String idAsString;
	private boolean persisted;

	public EntityReference() {
		setEntity(true);
	}

	public String getIdAsString() {
		return idAsString;
	}

	public void setIdAsString(String idAsString) {
		this.idAsString = idAsString;
	}

	public boolean isPersisted() {
		return persisted;
	}

	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}
}
