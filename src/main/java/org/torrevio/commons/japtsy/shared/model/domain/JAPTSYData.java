package org.torrevio.commons.japtsy.shared.model.domain;

/**
 * An object as JSON carries it: its class name and whether it is an entity.
 */
public class JAPTSYData {
	private String className;
	private boolean isEntity;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isEntity() {
		return isEntity;
	}

	public void setEntity(boolean isEntity) {
		this.isEntity = isEntity;
	}
}
