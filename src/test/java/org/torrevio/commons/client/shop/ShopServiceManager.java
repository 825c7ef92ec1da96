package org.torrevio.commons.client.shop;

import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYMapping;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYServiceManager;
import org.torrevio.commons.server.shop.ShopServer;
import org.torrevio.commons.server.shop.ShopServlet;

/** The test app's JAPTSY service manager. */
@JAPTSYMapping(servlet = ShopServlet.class, domainPackages = "org.torrevio.commons.client.shop.domain", services = @JAPTSYMapping.Service(service = ShopService.class, serverSide = ShopServer.class))
public abstract class ShopServiceManager extends JAPTSYServiceManager<ShopServices> {
}
