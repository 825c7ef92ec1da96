package org.torrevio.commons.server.notes;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/** The test app's entity, kept in server memory by NoteService. */
public class Note {
	private Long id;
	private Integer version = 0;
	@NotNull
	@Size(min = 1)
	private String text;

	public static Note findNote(Long id) {
		Note stored = NoteService.STORE.get(id);
		return stored != null ? stored.copy() : null;
	}

	Note copy() {
		Note copy = new Note();
		copy.id = id;
		copy.version = version;
		copy.text = text;
		return copy;
	}

	public Long getId() {
		return id;
	}

	void setId(Long id) {
		this.id = id;
	}

	public Integer getVersion() {
		return version;
	}

	void setVersion(Integer version) {
		this.version = version;
	}

	public String getText() {
		return text;
	}

	/** The test app's server-side rule: the text "refused" fails the whole request. */
	public void setText(String text) {
		if ("refused".equals(text)) {
			throw new IllegalArgumentException(text);
		}
		this.text = text;
	}
}
