package org.torrevio.commons.server.notes;

import org.torrevio.commons.impl.gwt.integration.server.dataaccess.requestfactory.util.ReflectionServiceLocator;

/** Finds the test app's services by the types of its fields. */
public class NoteServiceLocator extends ReflectionServiceLocator {
	private NoteService noteService;

	public NoteServiceLocator() throws IllegalAccessException {
	}

	@Override
	protected void createServiceInstances() {
		noteService = new NoteService();
	}
}
