package org.torrevio.commons.flowcontrol.taskcontroller;

/**
 *
 * A repeating task; depending on implementation may run in any agnostic way, then the execution counts are unknow for the caller
 *
 */
public interface RepeatingTask {

    /**
     *
     * Called on each execution of the task.
     *
     * @return true if the task should continue its deferred execution; false if the job is done.
     */
    boolean run();
}
