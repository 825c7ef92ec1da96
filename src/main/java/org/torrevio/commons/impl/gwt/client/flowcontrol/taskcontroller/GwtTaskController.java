package org.torrevio.commons.impl.gwt.client.flowcontrol.taskcontroller;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.Timer;

import org.torrevio.commons.flowcontrol.taskcontroller.RepeatingTask;
import org.torrevio.commons.flowcontrol.taskcontroller.Task;
import org.torrevio.commons.flowcontrol.taskcontroller.TaskController;
import org.torrevio.commons.flowcontrol.taskcontroller.TaskHandler;

public class GwtTaskController implements TaskController {

	/**
	 * cancel() always reports true, even when the timer has already fired.
	 */
	private class TimerTaskWrapper implements TaskHandler {

		private Timer timer;
		private Scheduler.RepeatingCommand task;

		public TimerTaskWrapper(Scheduler.RepeatingCommand task) {
			timer = new Timer() {
				@Override
				public void run() {
					// Reads the field when the timer fires; the constructor sets it before any
					// schedule call. A repeating timer stops once the task is done.
					if (!TimerTaskWrapper.this.task.execute())
						cancel();
				}
			};
			this.task = task;
		}

		public boolean cancel() {
			// A timer cancelled before its task is done leaves nothing pending.
			if (timer.isRunning())
				pendingTasks--;
			timer.cancel();
			return true;
		}
	}

	private static class NonCancellableTaskWrapper implements TaskHandler {

		public boolean cancel() {
			return false;
		}
	}

	/**
	 * One shared handle: work given to the GWT scheduler or runAsync cannot be withdrawn, so
	 * cancel() returns false.
	 */
	private static final TaskHandler NON_CANCELLABLE_TASK_WRAPPER = new NonCancellableTaskWrapper();

	/**
	 * Tasks scheduled and not yet done.
	 */
	private int pendingTasks;

	/**
	 * Counts the task as pending until it has run, whether it returned or threw.
	 */
	private Scheduler.ScheduledCommand counted(final Task task) {
		pendingTasks++;
		return new Scheduler.ScheduledCommand() {

			@Override
			public void execute() {
				try {
					task.run();
				} finally {
					pendingTasks--;
				}
			}
		};
	}

	/**
	 * Schedules the timer; a delay that the Timer refuses leaves nothing pending.
	 */
	private TaskHandler schedule(TimerTaskWrapper timerTaskWrapper, int delayMilis, boolean repeating) {
		try {
			if (repeating)
				timerTaskWrapper.timer.scheduleRepeating(delayMilis);
			else
				timerTaskWrapper.timer.schedule(delayMilis);
		} catch (IllegalArgumentException refused) {
			pendingTasks--;
			throw refused;
		}
		return timerTaskWrapper;
	}

	/**
	 * Counts the task as pending until it returns false.
	 */
	private Scheduler.RepeatingCommand counted(final RepeatingTask task) {
		pendingTasks++;
		return new Scheduler.RepeatingCommand() {

			@Override
			public boolean execute() {
				boolean again = task.run();
				if (!again)
					pendingTasks--;
				return again;
			}
		};
	}

	@Override
	public TaskHandler scheduleDelayed(int delayMilis, final Task task) {
		final Scheduler.ScheduledCommand command = counted(task);
		final TimerTaskWrapper timerTaskWrapper = new TimerTaskWrapper(new Scheduler.RepeatingCommand() {

			@Override
			public boolean execute() {
				command.execute();
				return false;
			}
		});
		return schedule(timerTaskWrapper, delayMilis, false);
	}

	@Override
	public TaskHandler scheduleDelayed(int delayMilis, final RepeatingTask task) {
		// Runs every delayMilis while the task returns true.
		final TimerTaskWrapper timerTaskWrapper = new TimerTaskWrapper(counted(task));
		return schedule(timerTaskWrapper, delayMilis, true);
	}

	@Override
	public int getPendingTasks() {
		return pendingTasks;
	}

	@Override
	public boolean hasPendingTasks() {
		return pendingTasks > 0;
	}

	@Override
	public TaskHandler runAsync(final Task task) {
		final Scheduler.ScheduledCommand command = counted(task);
		GWT.runAsync(new RunAsyncCallback() {

			@Override
			public void onSuccess() {
				command.execute();
			}

			@Override
			public void onFailure(Throwable reason) {
				// If the code fragment fails to load, the task never runs and the failure goes to
				// the uncaught-exception handler.
				GWT.getUncaughtExceptionHandler().onUncaughtException(reason);
			}
		});
		return NON_CANCELLABLE_TASK_WRAPPER;
	}

	@Override
	public TaskHandler scheduleFinally(final Task task) {
		Scheduler.get().scheduleFinally(counted(task));
		return NON_CANCELLABLE_TASK_WRAPPER;
	}

	@Override
	public TaskHandler scheduleFinally(final RepeatingTask task) {
		// Runs again for as long as the task returns true.
		Scheduler.get().scheduleFinally(counted(task));
		return NON_CANCELLABLE_TASK_WRAPPER;
	}

	@Override
	public TaskHandler scheduleIdle(final Task task) {
		// Idle means deferred: it runs after control returns to the browser, unlike
		// scheduleFinally, which runs before that.
		Scheduler.get().scheduleDeferred(counted(task));
		return NON_CANCELLABLE_TASK_WRAPPER;
	}

	@Override
	public TaskHandler scheduleIdle(final RepeatingTask task) {
		// Repeats until the task returns false, yielding to the browser between runs.
		Scheduler.get().scheduleIncremental(counted(task));
		return NON_CANCELLABLE_TASK_WRAPPER;
	}
}
