/*
 * RequestFactory client proxy for the server note class, exposing only its text property.
 */
package org.torrevio.commons.client.notes;

import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.EntityProxyId;
import com.google.web.bindery.requestfactory.shared.ProxyForName;

@ProxyForName("org.torrevio.commons.server.notes.Note")
public interface NoteProxy extends EntityProxy {
	String getText();

	void setText(String text);

	/**
	 * Narrows the return type so callers get an id typed to note proxies.
	 */
	@Override
	EntityProxyId<NoteProxy> stableId();
}
