/*
 * Drives one chain of asynchronous calls against the notes DAOs, where each step starts the next
 * from inside its callback. The order is: create two notes, find, edit, delete, two queued reads,
 * a server failure, a find with no id, a refused queued transaction that is fired again, and a
 * failing transaction followed by one queued behind it. The manager field is set once at the
 * start, and every later step opens its transactions on it. log gathers change notices and queued
 * results, and operations gathers LOAD begin and end marks. The test stays open until finishTest
 * at the end of the chain.
 */
package org.torrevio.commons.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.client.TestFlow.Op;
import org.torrevio.commons.client.notes.NoteDao;
import org.torrevio.commons.client.notes.NoteProxy;
import org.torrevio.commons.client.notes.NotesDaoFactory;
import org.torrevio.commons.client.notes.NotesDataManager;
import org.torrevio.commons.client.notes.NotesRequestFactory;
import org.torrevio.commons.flowcontrol.operationmanager.OperationHandler;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManager;
import org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager.GwtOperationManagerImpl;
import org.torrevio.commons.integration.dataaccess.dao.ServerFailureException;
import org.torrevio.commons.integration.dataaccess.dao.Tx;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.web.bindery.event.shared.SimpleEventBus;

public class RequestFactoryDaosTest extends GWTTestCase {

	@Override
	public String getModuleName() {
		return "org.torrevio.commons.CommonsTest";
	}

	/**
	 * Filled by the change subscription with change type names and by the queued count and list
	 * callbacks; it is checked when the failing call comes back.
	 */
	private final List<String> log = new ArrayList<String>();
	/**
	 * Begin and end marks of the LOAD operation bound in nullFindThenRefusedQueuedTransactions,
	 * checked after the failing transaction.
	 */
	private final List<String> operations = new ArrayList<String>();
	private NotesDataManager manager;

	/**
	 * The request factory has to be initialized on its event bus before the generated manager
	 * receives it.
	 */
	static NotesDataManager newManager() {
		NotesRequestFactory requestFactory = GWT.create(NotesRequestFactory.class);
		requestFactory.initialize(new SimpleEventBus());
		NotesDataManager manager = GWT.create(NotesDataManager.class);
		manager.initialize(requestFactory);
		return manager;
	}

	public void testDaosTransactionsQueuesSubscriptionsAndFailures() {
		manager = newManager();
		// The subscription is on the manager's own DAO, outside any transaction, so changes
		// committed by later transactions reach the log; the edit step must add "UPDATED".
		manager.daoFactory().noteDao().subscriptor().subscribeChanges().bindChanges((source, id, type) -> log.add(type.name()));
		// Both creates and both saves are collected in this transaction and sent together only
		// when fireTransaction is called below.
		Tx<NotesDaoFactory> tx = manager.openTransaction("create");
		NoteDao dao = tx.daoFactory().noteDao();
		NoteProxy first = dao.create();
		first.setText("first");
		NoteProxy second = dao.create();
		second.setText("second");
		// Lets the second save's callback read the first result, so its assert relies on the first
		// callback having run before the second.
		final NoteProxy[] saved = new NoteProxy[2];
		dao.save(first).to(new Expect<NoteProxy>() {
			@Override
			public void success(NoteProxy note) {
				saved[0] = note;
			}
		});
		dao.save(second).to(new Expect<NoteProxy>() {
			@Override
			public void success(NoteProxy note) {
				saved[1] = note;
				assertEquals("first", saved[0].getText());
				findEditDelete(saved[0], saved[1]);
			}
		});
		// Must be called before this method returns, because the rest of the chain runs in
		// callbacks after it.
		delayTestFinish(30000);
		tx.fireTransaction();
	}

	private void findEditDelete(final NoteProxy first, final NoteProxy second) {
		// Taken from the manager's factory, not from a transaction; reads, counts and the failing
		// call go through this DAO.
		final NoteDao noTx = manager.daoFactory().noteDao();
		// getId turns the saved proxy into its NoteId so the note can be looked up again.
		noTx.find(noTx.getId(first)).to(new Expect<NoteProxy>() {
			@Override
			public void success(NoteProxy found) {
				assertEquals("first", found.getText());
				Tx<NotesDaoFactory> edit = manager.openTransaction("edit");
				NoteDao dao = edit.daoFactory().noteDao();
				// found is only read; the text is changed on the copy that edit returns, which
				// belongs to the edit transaction.
				NoteProxy editing = dao.edit(found);
				editing.setText("first, edited");
				dao.save(editing).to(new Expect<NoteProxy>() {
					@Override
					public void success(NoteProxy note) {
						assertEquals("first, edited", note.getText());
						Tx<NotesDaoFactory> delete = manager.openTransaction("delete");
						// Deletes the second note in its own transaction; the callback takes Void
						// because there is no result.
						delete.daoFactory().noteDao().delete(second).to(new Expect<Void>() {
							@Override
							public void success(Void nothing) {
								queuedThenFailure(noTx);
							}
						});
						// Fired inside the edit's callback, so the delete starts only after the
						// edit has come back.
						delete.fireTransaction();
					}
				});
				edit.fireTransaction();
			}
		});
	}

	/**
	 * Both reads go on queue "q" and are registered before either is answered; the later check on
	 * the last two log lines requires count to be logged before the list.
	 */
	private void queuedThenFailure(final NoteDao noTx) {
		noTx.count().queue("q").to(new Expect<Long>() {
			@Override
			public void success(Long count) {
				log.add("count " + count);
			}
		});
		noTx.all().queue("q").to(new Expect<List<NoteProxy>>() {
			@Override
			public void success(List<NoteProxy> notes) {
				// After the second note was deleted, the list starts with the edited first note
				// and count is 1.
				log.add("all " + notes.get(0).getText());
				// The server answers this call with a failure, so only failure is overridden.
				noTx.fail("boom").to(new Expect<NoteProxy>() {
					@Override
					public void failure(Throwable error) {
						assertTrue(error instanceof ServerFailureException);
						// The edit step's change notice must be in the log by now; the log's text
						// is the message if it is not.
						assertTrue(log.toString(), log.contains("UPDATED"));
						// Only the last two lines are compared, because change notices come
						// earlier and their number is not fixed here.
						assertEquals(Arrays.asList("count 1", "all first, edited"), log.subList(log.size() - 2, log.size()));
						nullFindThenRefusedQueuedTransactions(noTx);
					}
				});
			}
		});
	}

	/**
	 * Runs the check as a deferred command, after the current callback and event turn have ended,
	 * so that state updated after the callback returns is in place.
	 */
	private static void later(Scheduler.ScheduledCommand check) {
		Scheduler.get().scheduleDeferred(check);
	}

	/**
	 * find without an id answers null and ends its operation; a queued transaction that the server
	 * refuses can be corrected and fired again, and one that fails releases its proxies.
	 */
	private void nullFindThenRefusedQueuedTransactions(NoteDao noTx) {
		// A separate operation manager on its own bus; performing below ties the find to it.
		final OperationManager<Op> ops = new GwtOperationManagerImpl<Op>(new SimpleEventBus(), "app");
		ops.bindOperation(Op.LOAD, new OperationHandler<Op>() {
			public void onOperationBeginning(Object sender, Op operation) {
				operations.add("begin");
			}

			public void onOperationFinished(Object sender, Op operation, boolean success) {
				operations.add("end " + success);
			}
		});
		// With a null id the find answers null, and LOAD should log "begin" and then "end true",
		// which failingQueuedTransaction checks.
		noTx.find(null).performing(Op.LOAD, ops).to(new Expect<NoteProxy>() {
			@Override
			public void success(NoteProxy none) {
				assertNull(none);
				final Tx<NotesDaoFactory> tx = manager.openTransaction("queued");
				final NoteProxy note = tx.daoFactory().noteDao().create();
				// Empty text makes the server answer the first fire with constraint violations
				// instead of success.
				note.setText("");
				tx.daoFactory().noteDao().save(note).to(new Expect<NoteProxy>() {
					@Override
					public void constraintViolation(Set<ConstraintViolation<?>> violations) {
						// Deferred so the failed fire has finished with the transaction. It must
						// still be fireable and still own the note, so correcting the text and
						// firing again sends "queued".
						later(() -> {
							assertTrue(tx.canBeFired());
							assertSame(tx, manager.getTransactionOwner(note));
							note.setText("queued");
							tx.fireOrQueueTransaction("tx");
						});
					}

					@Override
					public void success(NoteProxy saved) {
						assertEquals("queued", saved.getText());
						failingQueuedTransaction(saved);
					}
				});
				// First attempt on queue "tx"; the retry in constraintViolation uses the same
				// queue.
				tx.fireOrQueueTransaction("tx");
			}
		});
	}

	/** The server refuses the text "refused" while it applies the changes: the whole request fails. */
	private void failingQueuedTransaction(NoteProxy saved) {
		Tx<NotesDaoFactory> tx = manager.openTransaction("failing");
		// edit binds the saved note to this transaction; after the failure, the deferred check
		// expects the note to have no owner.
		final NoteProxy bound = tx.daoFactory().noteDao().edit(saved);
		bound.setText("refused");
		tx.daoFactory().noteDao().save(bound).to(new Expect<NoteProxy>() {
			@Override
			public void failure(Throwable error) {
				// Deferred so the failed transaction has released its proxies first; operations
				// must hold only the find's "begin" and "end true".
				later(() -> {
					assertNull(manager.getTransactionOwner(bound));
					assertEquals(Arrays.asList("begin", "end true"), operations);
				});
			}
		});
		tx.fireOrQueueTransaction("tx");
		// A transaction queued behind the failing one still fires.
		Tx<NotesDaoFactory> behind = manager.openTransaction("behind");
		NoteProxy next = behind.daoFactory().noteDao().create();
		next.setText("behind");
		behind.daoFactory().noteDao().save(next).to(new Expect<NoteProxy>() {
			@Override
			public void success(NoteProxy note) {
				assertEquals("behind", note.getText());
				finishTest();
			}
		});
		// Uses the same "tx" queue as the failing transaction; its success is the last step and
		// ends the test.
		behind.fireOrQueueTransaction("tx");
	}
}
