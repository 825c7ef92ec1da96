package org.torrevio.commons.client.library;

/** The test app's second value class, shared by client and server. */
public class Author {
	private String name;

	public Author() {
	}

	public Author(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
