package org.torrevio.commons.client.library.proxy;

/** Accessors that a proxy inherits instead of declaring them. */
public interface Titled {
	String getTitle();

	void setTitle(String title);
}
