package org.torrevio.commons.client.notes;

import com.google.gwt.editor.client.Editor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;

/** The test app's editor of a note: its text in a text box. */
public class NoteEditor extends Composite implements Editor<NoteProxy> {
	public final TextBox text = new TextBox();

	public NoteEditor() {
		initWidget(text);
	}
}
