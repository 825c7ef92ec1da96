/*
 * Service factory whose one member returns the shop service.
 */
package org.torrevio.commons.client.shop;

import org.torrevio.commons.integration.service.IsServiceFactory;

public interface ShopServices extends IsServiceFactory {
	ShopService shopService();
}
