package org.torrevio.commons.japtsy.shared.model.domain;

import java.io.Serializable;

import javax.validation.Path;
import javax.validation.metadata.ConstraintDescriptor;

/**
 * A constraint violation as the server sends it: its message, and the root and leaf beans as
 * properties (the root's property name is the first node of the violation's path). The
 * descriptor, the invalid value and the path do not travel.
 */
public class JAPTSYConstraintViolationResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private String message;
	private String messageTemplate;
	private JAPTSYObjectProperty rootBean;
	private JAPTSYObjectProperty leafBean;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessageTemplate() {
		return messageTemplate;
	}

	public void setMessageTemplate(String messageTemplate) {
		this.messageTemplate = messageTemplate;
	}

	public JAPTSYObjectProperty getRootBean() {
		return rootBean;
	}

	public void setRootBean(JAPTSYObjectProperty rootBean) {
		this.rootBean = rootBean;
	}

	public JAPTSYObjectProperty getLeafBean() {
		return leafBean;
	}

	public void setLeafBean(JAPTSYObjectProperty leafBean) {
		this.leafBean = leafBean;
	}

	public ConstraintDescriptor<?> getConstraintDescriptor() {
		return null;
	}

	public Object getInvalidValue() {
		return null;
	}

	public Path getPropertyPath() {
		return null;
	}
}
