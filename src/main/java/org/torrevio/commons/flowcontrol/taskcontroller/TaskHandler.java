/*
 * Offers cancellation through a single method that returns a boolean outcome.
 */
package org.torrevio.commons.flowcontrol.taskcontroller;

public interface TaskHandler {
    boolean cancel();
}
