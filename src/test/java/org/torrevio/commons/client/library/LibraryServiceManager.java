package org.torrevio.commons.client.library;

import org.torrevio.commons.impl.gwt.integration.client.service.requestfactory.RFMapping;
import org.torrevio.commons.impl.gwt.integration.client.service.requestfactory.RFServiceManager;

/** The test app's RequestFactory service manager; results come as wraps of the proxies. */
@RFMapping(services = @RFMapping.Service(service = LibraryService.class, request = LibraryRequest.class),
		proxyWrapper = @RFMapping.ProxyWrapper(packageNames = "org.torrevio.commons.client.library.proxy"))
public abstract class LibraryServiceManager extends RFServiceManager<LibraryServices, LibraryRequestFactory> {
}
