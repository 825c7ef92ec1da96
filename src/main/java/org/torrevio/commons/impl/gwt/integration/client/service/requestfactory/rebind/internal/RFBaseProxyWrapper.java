package org.torrevio.commons.impl.gwt.integration.client.service.requestfactory.rebind.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.IsProxyWrap;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.ProxyWrapper;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.WrapType;

import com.google.web.bindery.requestfactory.shared.BaseProxy;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.EntityProxyId;
import com.google.web.bindery.requestfactory.shared.RequestContext;

/**
 * Base of the generated proxy wrapper, whose wrap picks the wrap class of each proxy. It wraps
 * whole graphs (collections and nested proxies, lazily), one wrap per entity, and flushes wraps
 * back into proxies of a RequestContext.
 */
public abstract class RFBaseProxyWrapper implements ProxyWrapper {

	/**
	 * The wraps made for one graph, by entity, and the kind of wraps the graph is made of.
	 */
	private static class ProcessedWraps extends HashMap<EntityProxyId<?>, IsProxyWrap<?>> {
		private static final long serialVersionUID = 1L;
		private final WrapType wrapType;

		ProcessedWraps(Map<EntityProxyId<?>, IsProxyWrap<?>> processed, WrapType wrapType) {
			super(processed);
			this.wrapType = wrapType;
		}
	}

	@Override
	public Object wrapProxies(Object proxy, Map<EntityProxyId<?>, IsProxyWrap<?>> processed, WrapType wrapType) {
		ProcessedWraps graph = processed instanceof ProcessedWraps && ((ProcessedWraps) processed).wrapType == wrapType
				? (ProcessedWraps) processed
				: new ProcessedWraps(processed, wrapType);
		if (proxy instanceof List<?>) {
			List<Object> wraps = new ArrayList<Object>();
			for (Object element : (List<?>) proxy) {
				wraps.add(wrapProxies(element, graph, wrapType));
			}
			return wraps;
		} else if (proxy instanceof Set<?>) {
			Set<Object> wraps = new HashSet<Object>();
			for (Object element : (Set<?>) proxy) {
				wraps.add(wrapProxies(element, graph, wrapType));
			}
			return wraps;
		} else if (proxy instanceof EntityProxy) {
			EntityProxyId<?> id = ((EntityProxy) proxy).stableId();
			IsProxyWrap<?> wrap = graph.get(id);
			if (wrap == null) {
				Object wrapped = wrap((EntityProxy) proxy, graph, wrapType);
				if (!(wrapped instanceof IsProxyWrap<?>)) {
					return wrapped;
				}
				wrap = (IsProxyWrap<?>) wrapped;
				graph.put(id, wrap);
			}
			return wrap;
		} else if (proxy instanceof BaseProxy) {
			return wrap((BaseProxy) proxy, graph, wrapType);
		}
		return proxy;
	}

	/**
	 * Wraps the proxies found inside a wrap, as the graph the wrap belongs to.
	 */
	@Override
	public Object wrapProxies(Object proxy, Map<EntityProxyId<?>, IsProxyWrap<?>> processed) {
		return wrapProxies(proxy, processed, ((ProcessedWraps) processed).wrapType);
	}

	@Override
	public Object ensureProxies(Object target, RequestContext context) {
		if (target instanceof IsProxyWrap<?>) {
			return ((IsProxyWrap<?>) target).flush(context);
		} else if (target instanceof List<?>) {
			List<Object> proxies = new ArrayList<Object>();
			for (Object element : (List<?>) target) {
				proxies.add(ensureProxies(element, context));
			}
			return proxies;
		} else if (target instanceof Set<?>) {
			Set<Object> proxies = new HashSet<Object>();
			for (Object element : (Collection<?>) target) {
				proxies.add(ensureProxies(element, context));
			}
			return proxies;
		}
		return target;
	}
}
