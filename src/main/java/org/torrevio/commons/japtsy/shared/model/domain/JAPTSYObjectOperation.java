package org.torrevio.commons.japtsy.shared.model.domain;

import java.io.Serializable;

import org.torrevio.commons.model.features.ObservableOperation;

/**
 * One operation made on a collection: add, remove or update of an element, maybe at an index. The
 * element itself stays on the client; its JSON travels.
 */
public class JAPTSYObjectOperation implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient Object element;
	private ObservableOperation operation;
	private Integer explicitIndex;
	private String json;

	public Object getElement() {
		return element;
	}

	public void setElement(Object element) {
		this.element = element;
	}

	public ObservableOperation getOperation() {
		return operation;
	}

	public void setOperation(ObservableOperation operation) {
		this.operation = operation;
	}

	public Integer getExplicitIndex() {
		return explicitIndex;
	}

	public void setExplicitIndex(Integer explicitIndex) {
		this.explicitIndex = explicitIndex;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
}
