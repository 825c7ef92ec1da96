/*
 * Answers the example's JAPTSY calls by dispatching to GreetServer. The entity hooks give no
 * locator, no id resolver, and report nothing as persisted.
 */
package org.torrevio.example.server;

import org.torrevio.commons.impl.gwt.integration.server.service.japtsy.servlet.JAPTSYServiceServletBase;
import org.torrevio.commons.japtsy.server.model.biz.EntityIdResolver;
import org.torrevio.commons.japtsy.server.model.biz.JAPTSYService_Impl;
import org.torrevio.commons.japtsy.shared.model.biz.EntityLocator;

/** The example's JAPTSY servlet; the example has no entities. */
public class ExampleServlet extends JAPTSYServiceServletBase {
	private static final long serialVersionUID = 1L;

	public ExampleServlet() {
		// GreetServer matches the serverSide class named in the client mapping.
		super(new JAPTSYService_Impl(), GreetServer.class);
	}

	@Override
	protected <T> EntityLocator<T, ?> getEntityLocator(Class<T> classType) {
		return null;
	}

	@Override
	protected EntityIdResolver getEntityIdResolver() {
		return null;
	}

	@Override
	protected boolean isPersisted(Object data) {
		return false;
	}

	@Override
	protected Class<? extends Object> getEntityRealClass(Object data) {
		// Each object is treated as its own runtime class.
		return data.getClass();
	}
}
