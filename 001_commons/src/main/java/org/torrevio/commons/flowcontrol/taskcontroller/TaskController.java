package org.torrevio.commons.flowcontrol.taskcontroller;

public interface TaskController {

	TaskHandler scheduleDelayed(int castToDelayedTask, Task task);

	TaskHandler scheduleDelayed(int castToDelayedTask, RepeatingTask task);

	TaskHandler scheduleIdle(Task task);

	TaskHandler scheduleIdle(RepeatingTask task);

	TaskHandler scheduleFinally(Task task);

	TaskHandler scheduleFinally(RepeatingTask task);

	TaskHandler runAsync(Task scheduledCommand);

	/**
	 * getPendingTasks gives a count, and hasPendingTasks should equal getPendingTasks() > 0.
	 */
	int getPendingTasks();

	boolean hasPendingTasks();
}
