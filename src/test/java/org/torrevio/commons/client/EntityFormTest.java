/*
 * Checks a form round trip on a note entity. The note is created and saved in one transaction,
 * then edited twice through the form, each edit in a new transaction. The first edit must save
 * "final". The second, with empty text, must come back as a constraint violation, which the form
 * must show as an editor error on the "text" path. The callbacks nest, so each step starts only
 * after the previous save answers.
 */
package org.torrevio.commons.client;

import java.util.Set;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.client.notes.NoteDao;
import org.torrevio.commons.client.notes.NoteEditor;
import org.torrevio.commons.client.notes.NoteForm;
import org.torrevio.commons.client.notes.NoteProxy;
import org.torrevio.commons.client.notes.NotesDaoFactory;
import org.torrevio.commons.client.notes.NotesDataManager;
import org.torrevio.commons.integration.dataaccess.dao.Tx;

import com.google.gwt.junit.client.GWTTestCase;
import com.google.web.bindery.event.shared.SimpleEventBus;

public class EntityFormTest extends GWTTestCase {

	@Override
	public String getModuleName() {
		return "org.torrevio.commons.CommonsTest";
	}

	private NotesDataManager manager;
	private NoteEditor editor;
	private NoteForm form;

	public void testAFormEditsAnEntityAndShowsItsViolations() {
		// Reuses the data manager setup of RequestFactoryDaosTest, so both tests run against the
		// same kind of manager.
		manager = RequestFactoryDaosTest.newManager();
		editor = new NoteEditor();
		form = new NoteForm(editor);
		form.initializeEditor(new SimpleEventBus(), manager, editor);
		Tx<NotesDaoFactory> create = manager.openTransaction("create");
		NoteDao dao = create.daoFactory().noteDao();
		NoteProxy note = dao.create();
		note.setText("draft");
		dao.save(note).to(new Expect<NoteProxy>() {
			@Override
			public void success(NoteProxy saved) {
				editInForm(saved, "final", new Expect<NoteProxy>() {
					@Override
					public void success(NoteProxy edited) {
						assertEquals("final", edited.getText());
						editInForm(edited, "", new Expect<NoteProxy>() {
							@Override
							public void constraintViolation(Set<ConstraintViolation<?>> violations) {
								form.setConstraintViolations(violations);
								assertEquals("text", form.getEditorErrors().get(0).getPath());
								finishTest();
							}
						});
					}
				});
			}
		});
		// The test waits up to 30 seconds for finishTest, which only the final violation callback
		// calls.
		delayTestFinish(30000);
		create.fireTransaction();
	}

	/**
	 * Opens a "form" transaction, loads the note into the form, types the given text into the
	 * editor and saves. The given expectation decides which answer lets the test go on.
	 */
	private void editInForm(NoteProxy note, String text, Expect<NoteProxy> expect) {
		Tx<NotesDaoFactory> edit = manager.openTransaction("form");
		NoteDao dao = edit.daoFactory().noteDao();
		NoteProxy editing = dao.edit(note);
		form.edit(editing, dao);
		// form.edit must have copied the entity's current text into the editor field before the
		// new text is typed over it.
		assertEquals(note.getText(), editor.text.getValue());
		editor.text.setValue(text);
		NoteDao flushed = form.flush();
		// flush must return the DAO given to edit and keep the same proxy on display, so the save
		// runs in this edit transaction.
		assertSame(dao, flushed);
		assertSame(editing, form.displaying());
		flushed.save(editing).to(expect);
		edit.fireTransaction();
	}
}
