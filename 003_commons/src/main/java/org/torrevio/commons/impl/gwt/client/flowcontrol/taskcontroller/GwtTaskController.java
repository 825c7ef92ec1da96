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
	private static class TimerTaskWrapper implements TaskHandler {

		private Timer timer;
		private Task task;

		public TimerTaskWrapper(Task task) {
			timer = new Timer() {
				@Override
				public void run() {
					// Reads the field when the timer fires; the constructor sets it before any
					// schedule call.
					TimerTaskWrapper.this.task.run();
				}
			};
			this.task = task;
		}

		public boolean cancel() {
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

	@Override
	public TaskHandler scheduleDelayed(int delayMilis, final Task task) {
		final TimerTaskWrapper timerTaskWrapper = new TimerTaskWrapper(task);
		timerTaskWrapper.timer.schedule(delayMilis);
		return timerTaskWrapper;
	}

	@Override
	public TaskHandler runAsync(final Task task) {
		GWT.runAsync(new RunAsyncCallback() {

			@Override
			public void onSuccess() {
				task.run();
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
		Scheduler.get().scheduleFinally(new Scheduler.ScheduledCommand() {

			@Override
			public void execute() {
				task.run();
			}
		});
		return NON_CANCELLABLE_TASK_WRAPPER;
	}

	@Override
	public TaskHandler scheduleFinally(final RepeatingTask task) {
		// Runs again for as long as the task returns true.
		Scheduler.get().scheduleFinally(new Scheduler.RepeatingCommand() {

			@Override
			public boolean execute() {
				return task.run();
			}
		});
		return NON_CANCELLABLE_TASK_WRAPPER;
	}

	@Override
	public TaskHandler scheduleIdle(final Task task) {
		// Idle means deferred: it runs after control returns to the browser, unlike
		// scheduleFinally, which runs before that.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {

			@Override
			public void execute() {
				task.run();
			}
		});
		return NON_CANCELLABLE_TASK_WRAPPER;
	}

	@Override
	public TaskHandler scheduleIdle(final RepeatingTask task) {
		// Repeats until the task returns false, yielding to the browser between runs.
		Scheduler.get().scheduleIncremental(new Scheduler.RepeatingCommand() {

			@Override
			public boolean execute() {
				return task.run();
			}
		});
		return NON_CANCELLABLE_TASK_WRAPPER;
	}
}
