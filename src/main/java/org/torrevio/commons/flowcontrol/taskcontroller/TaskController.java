package org.torrevio.commons.flowcontrol.taskcontroller;

/**
 * The Task overloads run once, and the RepeatingTask overloads rerun while run returns true. Every
 * method returns a TaskHandler that allows cancelling later. The delay is an int in milliseconds,
 * capping it at 2147483647 ms, about 24.8 days.
 */
public interface TaskController {

    /**
     *
     * Schedules the execution with an arbitrary delay
     *
     * @param delay milliseconds
     * @param task a valid task
     *
     * @return the task
     */
    TaskHandler scheduleDelayed(int delay, Task task);

    /**
     * Schedules the execution with an arbitrary delay, repeated while the task requires more running
     * @param delay milliseconds
     * @param task a valid repeating task
     * @return the task
     */
    TaskHandler scheduleDelayed(int delay, RepeatingTask task);

    /**
     *
     * Schedules the execution in case the engine has time. The execution occours <b>once</b>
     *
     * @param task a valid task
     *
     * @return the task
     */
    TaskHandler scheduleIdle(Task task);

    /**
     *
     * Schedules the execution in case the engine has time. The execution occours while the task itself requires more running
     *
     * @param task a valid repeating task
     *
     * @return the task
     */
    TaskHandler scheduleIdle(RepeatingTask task);

    /**
     *
     * Schedules the execution after the end of the current "unit" of code in execution.<br/>
     * The effects depend on the implementation.
     *
     * @param task a valid task
     *
     * @return the task
     */
    TaskHandler scheduleFinally(Task task);

    /**
     *
     * Schedules the execution after the end of the current "unit" of code in execution.<br/>
     * The effects depend on the implementation.
     *
     * @param task a valid repeating task
     *
     * @return the task
     */
    TaskHandler scheduleFinally(RepeatingTask task);

    /**
     *
     * Runs the given task asynchronously
     *
     * @param command a valid task
     *
     * @return the task
     */
    TaskHandler runAsync(final Task command);

    /**
     * getPendingTasks gives a count, and hasPendingTasks should equal getPendingTasks() > 0.
     */
    int getPendingTasks();

    boolean hasPendingTasks();
}
