/*
 * Lazily created singleton whose equality check deep-compares the AutoBeans behind two proxies,
 * that is their property values rather than their references.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.web.bindery.autobean.shared.AutoBeanUtils;

import org.torrevio.commons.integration.dataaccess.dao.DaoTools;

public class RFDaoTools implements DaoTools {
	private static RFDaoTools singleton;

	public static synchronized RFDaoTools get() {
		if (singleton == null) {
			singleton = new RFDaoTools();
		}
		return singleton;
	}

	private RFDaoTools() {
		// Obligatoriamente Singleton
	}

	@Override
	public <O> boolean equalEachOther(O o1, O o2) {
		return AutoBeanUtils.deepEquals(AutoBeanUtils.getAutoBean(o1), AutoBeanUtils.getAutoBean(o2));
	}
}
