package org.torrevio.commons.flowcontrol.logincontroller;

/**
 * This marker interface indicate the enum types that contains the failed causes when a user login fails.
 */
public interface IsLoginFailedCause {

}
