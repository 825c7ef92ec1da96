package org.torrevio.commons.impl.gwt.integration.client.common.requestfactory;

import com.google.web.bindery.requestfactory.shared.BaseProxy;
import com.google.web.bindery.requestfactory.shared.RequestContext;

/**
 * Interfaz que debe implementar un Wrap de un proxy
 */
public interface IsProxyWrap<P extends BaseProxy> {
	/**
	 * Chequea los cambios y le pide al RequestContext proxear este Wrap.
	 * @param context
	 * @return El proxy que se proxeo
	 */
	public P flush(RequestContext context);

	/**
	 * Chequea los cambios del wrap.
	 * @return true si alguna propiedad fue modificada
	 */
	public boolean hasChanges();
}
