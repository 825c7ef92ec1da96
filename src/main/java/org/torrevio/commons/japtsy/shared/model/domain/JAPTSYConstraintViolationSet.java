package org.torrevio.commons.japtsy.shared.model.domain;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The constraint violations of a call, with the properties of the entities they refer to (keyed
 * by their ids).
 */
public class JAPTSYConstraintViolationSet extends HashSet<JAPTSYConstraintViolationResponse> {
	private static final long serialVersionUID = 1L;

	private Map<String, List<JAPTSYObjectProperty>> entityDataMap;

	public JAPTSYConstraintViolationSet() {
	}

	public JAPTSYConstraintViolationSet(int initialCapacity) {
		super(initialCapacity);
	}

	public Map<String, List<JAPTSYObjectProperty>> getEntityDataMap() {
		return entityDataMap;
	}

	public void setEntityDataMap(Map<String, List<JAPTSYObjectProperty>> entityDataMap) {
		this.entityDataMap = entityDataMap;
	}
}
