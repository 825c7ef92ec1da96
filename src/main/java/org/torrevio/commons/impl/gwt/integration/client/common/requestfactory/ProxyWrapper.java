package org.torrevio.commons.impl.gwt.integration.client.common.requestfactory;

import com.google.web.bindery.requestfactory.shared.BaseProxy;
import com.google.web.bindery.requestfactory.shared.EntityProxyId;
import com.google.web.bindery.requestfactory.shared.RequestContext;

import java.util.Map;

/**
 * Define una clase que es capaz de envolver un DomainObject en un Wrap.
 */
public interface ProxyWrapper {
	/**
	 * Toma un DomainObject y lo envuelve en su envoltura
	 * 
	 * @param proxy
	 * @param processed
	 * @param wrapType
	 */
	<T extends BaseProxy> Object wrap(T proxy,
			Map<EntityProxyId<?>, IsProxyWrap<?>> processed, WrapType wrapType);

	/**
	 * Dado un DomainObject devuelve una instancia de Wrap correspondiente (o null en caso de que el DomainObject sea null).
	 * @param proxy
	 * @param processed
	 * @param wrapType
	 */
	Object wrapProxies(Object proxy,
			Map<EntityProxyId<?>, IsProxyWrap<?>> processed, WrapType wrapType);

	/**
	 * Wraps the proxies found inside a wrap, with the kind of wraps of the graph that processed
	 * belongs to.
	 */
	Object wrapProxies(Object proxy, Map<EntityProxyId<?>, IsProxyWrap<?>> processed);

	/**
	 * Es el inverso de wrapProxies. Toma wrap y le pide que este fluseado para devolver su contraparte que debería ser un DomainObject.
	 * @param target
	 * @param ectx
	 * @return El DomainObject que se fluseo
	 */
	Object ensureProxies(Object target, RequestContext ectx);
}
