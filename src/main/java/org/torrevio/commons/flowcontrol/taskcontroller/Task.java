/*
 * Declares a single unit of work run with no arguments and no result.
 */
package org.torrevio.commons.flowcontrol.taskcontroller;

public interface Task {

    void run();

}
