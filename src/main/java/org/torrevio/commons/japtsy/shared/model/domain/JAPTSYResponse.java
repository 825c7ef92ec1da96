package org.torrevio.commons.japtsy.shared.model.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The answer to a call: the result as JSON text, the properties of the entities it refers to
 * (keyed by their ids), and the required properties that the server did not know.
 */
public class JAPTSYResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private String json;
	private Map<String, List<JAPTSYObjectProperty>> entityDataMap;
	private Set<String> ignoredRequiredProperties;

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public Map<String, List<JAPTSYObjectProperty>> getEntityDataMap() {
		return entityDataMap;
	}

	public void setEntityDataMap(Map<String, List<JAPTSYObjectProperty>> entityDataMap) {
		this.entityDataMap = entityDataMap;
	}

	public Set<String> getIgnoredRequiredProperties() {
		return ignoredRequiredProperties;
	}

	public void setIgnoredRequiredProperties(Set<String> ignoredRequiredProperties) {
		this.ignoredRequiredProperties = ignoredRequiredProperties;
	}

	@Override
	public String toString() {
		return json + (entityDataMap != null ? " entities " + entityDataMap : "")
				+ (ignoredRequiredProperties != null ? " ignored " + ignoredRequiredProperties : "");
	}
}
