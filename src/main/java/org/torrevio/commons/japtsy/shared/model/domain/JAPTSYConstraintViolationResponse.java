package org.torrevio.commons.japtsy.shared.model.domain;

import java.io.Serializable;

import javax.validation.Path;
import javax.validation.metadata.ConstraintDescriptor;

import com.google.gwt.validation.client.impl.PathImpl;

/**
 * A constraint violation as the server sends it: its message, and the root and leaf beans as
 * properties (the root's property name is the first node of the violation's path, from which
 * the path is built again). The descriptor and the invalid value do not travel.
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

	/**
	 * @return a path of one node, the root bean's property name, or null when there is none.
	 */
	public Path getPropertyPath() {
		String propertyName = rootBean != null ? rootBean.getPropertyName() : null;
		return propertyName != null ? new PathImpl().append(propertyName) : null;
	}
}
