/*
 * Keeps notes in a static map keyed by id and shared by every instance; the map holds copies, so
 * later edits to a saved or listed note don't reach the store.
 */
package org.torrevio.commons.server.notes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The test app's RequestFactory service over notes kept in memory. */
public class NoteService {
	static final Map<Long, Note> STORE = new ConcurrentHashMap<Long, Note>();
	private static final AtomicLong IDS = new AtomicLong();

	public Note save(Note note) {
		// A null id marks a new note, which gets the next id counting from 1 and keeps version 0;
		// otherwise the version goes up by one.
		if (note.getId() == null) {
			note.setId(IDS.incrementAndGet());
		} else {
			note.setVersion(note.getVersion() + 1);
		}
		STORE.put(note.getId(), note.copy());
		return note;
	}

	public void delete(Note note) {
		// ConcurrentHashMap rejects null keys, so deleting a note that was never saved throws
		// NullPointerException.
		STORE.remove(note.getId());
	}

	public List<Note> all() {
		List<Note> notes = new ArrayList<Note>();
		for (Note note : STORE.values()) {
			notes.add(note.copy());
		}
		return notes;
	}

	public Long count() {
		return (long) STORE.size();
	}

	public Note fail(String why) {
		throw new IllegalStateException(why);
	}
}
