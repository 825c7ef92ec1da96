/*
 * Marker interface declaring no members, so implementing it adds no methods.
 */
package org.torrevio.commons.integration.dataaccess.dao;

public interface IsEntityId {

}
