/*
 * Connects ShopServer's in-memory map to the JAPTSY servlet base. Entity ids travel as the same
 * "SimpleName:id" strings that ShopServer uses as map keys, so the locator reads an entity
 * straight from the map. An object counts as persisted only if that same value is stored there.
 */
package org.torrevio.commons.server.shop;

import org.torrevio.commons.client.shop.domain.Customer;
import org.torrevio.commons.client.shop.domain.Order;
import org.torrevio.commons.impl.gwt.integration.server.service.japtsy.servlet.JAPTSYServiceServletBase;
import org.torrevio.commons.japtsy.server.model.biz.EntityIdResolver;
import org.torrevio.commons.japtsy.server.model.biz.JAPTSYService_Impl;
import org.torrevio.commons.japtsy.shared.model.biz.EntityLocator;

/** The test app's JAPTSY servlet: ids as "Class:number", entities from the in-memory store. */
public class ShopServlet extends JAPTSYServiceServletBase {
	private static final long serialVersionUID = 1L;

	public ShopServlet() {
		super(new JAPTSYService_Impl(), ShopServer.class);
	}

	@Override
	protected <T> EntityLocator<T, ?> getEntityLocator(Class<T> classType) {
		// The id string is the map key itself; an unknown key gives null, and a stored entity of
		// another type makes cast throw ClassCastException.
		return (EntityLocator<T, String>) (clazz, key) -> clazz.cast(ShopServer.STORE.get(key));
	}

	@Override
	protected EntityIdResolver getEntityIdResolver() {
		return new EntityIdResolver() {
			public Object getEntityIdFromString(String idAsString) {
				// Strings pass through unchanged because they are already store keys.
				return idAsString;
			}

			public String getEntityIdAsString(Object entity) {
				// Anything that is not a Customer is cast to Order, so any other entity type
				// throws ClassCastException here.
				Object id = entity instanceof Customer ? ((Customer) entity).getId() : ((Order) entity).getId();
				return ShopServer.key(entity.getClass(), id);
			}
		};
	}

	@Override
	protected boolean isPersisted(Object data) {
		// containsValue scans every stored value.
		return ShopServer.STORE.containsValue(data);
	}

	/** Server-side subclasses of a customer (as an ORM's proxy classes are) stand for the entity. */
	@Override
	protected Class<? extends Object> getEntityRealClass(Object data) {
		return data instanceof Customer ? Customer.class : data.getClass();
	}
}
