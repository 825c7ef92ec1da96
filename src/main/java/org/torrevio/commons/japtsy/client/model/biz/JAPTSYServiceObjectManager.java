package org.torrevio.commons.japtsy.client.model.biz;

import org.torrevio.commons.integration.service.ServiceObjectManager;

/**
 * The service object manager.
 */
public interface JAPTSYServiceObjectManager extends ServiceObjectManager {

    <T, V extends T> T create(String className);

    <T, V extends T> T[] createArray(String className, int length);

}
