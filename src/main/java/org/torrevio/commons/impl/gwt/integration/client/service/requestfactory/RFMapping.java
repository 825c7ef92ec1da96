package org.torrevio.commons.impl.gwt.integration.client.service.requestfactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.google.web.bindery.requestfactory.shared.RequestContext;

/**
 * Read on an app's {@link RFServiceManager}: each Service entry pairs a service interface with the
 * RequestContext whose methods serve it. With proxyWrapper, the proxies of the named packages (and
 * the domain classes they stand for) come to the receivers as changeable wraps.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface RFMapping {

	Service[] services() default {};

	ProxyWrapper proxyWrapper() default @ProxyWrapper;

	@Target({ ElementType.ANNOTATION_TYPE })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Service {
		Class<? extends org.torrevio.commons.integration.service.Service> service();

		Class<? extends RequestContext> request();
	}

	@Target({ ElementType.ANNOTATION_TYPE })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ProxyWrapper {
		String[] packageNames() default {};
	}
}
