/*
 * Client-side value proxy for Book. The title accessors come from Titled instead of being declared
 * here, and the author is an AuthorProxy.
 */
package org.torrevio.commons.client.library.proxy;

import org.torrevio.commons.client.library.Book;

import com.google.web.bindery.requestfactory.shared.ProxyFor;
import com.google.web.bindery.requestfactory.shared.ValueProxy;

@ProxyFor(Book.class)
public interface BookProxy extends ValueProxy, Titled {
	AuthorProxy getAuthor();

	void setAuthor(AuthorProxy author);
}
