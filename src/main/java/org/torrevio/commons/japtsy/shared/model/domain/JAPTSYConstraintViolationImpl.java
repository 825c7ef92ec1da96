/*
 * Holds each part of a Bean Validation constraint violation in its own field, filled through the
 * setters and handed back unchanged by the ConstraintViolation getters. The root bean class is the
 * one value not stored: it is derived from the root bean. Nothing is checked, so any getter may
 * return null.
 */
package org.torrevio.commons.japtsy.shared.model.domain;

import javax.validation.ConstraintViolation;
import javax.validation.Path;
import javax.validation.metadata.ConstraintDescriptor;

/**
 * A constraint violation rebuilt on the client from what the server sent.
 */
public class JAPTSYConstraintViolationImpl implements ConstraintViolation<Object> {
	private String message;
	private String messageTemplate;
	private Object rootBean;
	private Object leafBean;
	private Object invalidValue;
	private Path propertyPath;
	private ConstraintDescriptor<?> constraintDescriptor;

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String getMessageTemplate() {
		return messageTemplate;
	}

	public void setMessageTemplate(String messageTemplate) {
		this.messageTemplate = messageTemplate;
	}

	@Override
	public Object getRootBean() {
		return rootBean;
	}

	public void setRootBean(Object rootBean) {
		this.rootBean = rootBean;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<Object> getRootBeanClass() {
		// Uses the runtime class of the root bean, so a subclass instance gives the subclass. With
		// no root bean the result is null rather than an exception. The cast is unchecked because
		// getClass returns a wildcard-typed Class.
		return rootBean != null ? (Class<Object>) rootBean.getClass() : null;
	}

	@Override
	public Object getLeafBean() {
		return leafBean;
	}

	public void setLeafBean(Object leafBean) {
		this.leafBean = leafBean;
	}

	@Override
	public Path getPropertyPath() {
		return propertyPath;
	}

	public void setPropertyPath(Path propertyPath) {
		this.propertyPath = propertyPath;
	}

	@Override
	public Object getInvalidValue() {
		return invalidValue;
	}

	public void setInvalidValue(Object invalidValue) {
		this.invalidValue = invalidValue;
	}

	@Override
	public ConstraintDescriptor<?> getConstraintDescriptor() {
		return constraintDescriptor;
	}

	public void setConstraintDescriptor(ConstraintDescriptor<?> constraintDescriptor) {
		this.constraintDescriptor = constraintDescriptor;
	}

	@Override
	public String toString() {
		// A null message or root bean prints as the word null. For example, message "required"
		// with no root bean gives "required (null)".
		return message + " (" + rootBean + ")";
	}
}
