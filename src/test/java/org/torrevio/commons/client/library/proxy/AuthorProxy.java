/*
 * Client-side value proxy for Author, used as the author of a BookProxy and exposing only the
 * name.
 */
package org.torrevio.commons.client.library.proxy;

import org.torrevio.commons.client.library.Author;

import com.google.web.bindery.requestfactory.shared.ProxyFor;
import com.google.web.bindery.requestfactory.shared.ValueProxy;

@ProxyFor(Author.class)
public interface AuthorProxy extends ValueProxy {
	String getName();

	void setName(String name);
}
