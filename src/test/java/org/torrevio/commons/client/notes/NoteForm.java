/*
 * Form widget over one note. It creates the generated NoteDriver through GWT.create, passes it to
 * CompositeProxyForm, and then shows the given editor as its widget. The type arguments tie the
 * form to the test app's flow enums and notes classes.
 */
package org.torrevio.commons.client.notes;

import org.torrevio.commons.client.TestFlow.Act;
import org.torrevio.commons.client.TestFlow.Ev;
import org.torrevio.commons.client.TestFlow.Op;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.ui.design.widget.CompositeProxyForm;
import org.torrevio.commons.ui.IsPresenter;

import com.google.gwt.core.client.GWT;

/** The test app's form over a note. */
public class NoteForm extends CompositeProxyForm<Ev, Op, Act, IsPresenter, NoteProxy, NoteRequest, NoteEditor, NoteDriver, NotesDataManager,
		NotesDaoFactory, NotesRequestFactory, NoteId, NoteDao> {

	public NoteForm(NoteEditor editor) {
		super(GWT.<NoteDriver> create(NoteDriver.class));
		initWidget(editor);
	}
}
