package org.torrevio.commons.impl.gwt.integration.client.common.requestfactory;

/**
 * Enumerativo que determina el tipo de Wrap armado.
 */
public enum WrapType {
	/**
	 * Selects the kind of wrap that ProxyWrapper builds from its wrapType argument.
	 */
	DomainObject, RFProxy
}
