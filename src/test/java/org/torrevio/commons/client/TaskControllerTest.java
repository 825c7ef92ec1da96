/*
 * Schedules delayed, idle, finally, repeating and throwing tasks on a GwtTaskController. It checks
 * the pending count right away and checks the run order and final state half a second later.
 * IllegalStateExceptions thrown by tasks are caught by reportUncaughtException and counted instead
 * of failing the test.
 */
package org.torrevio.commons.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.torrevio.commons.flowcontrol.taskcontroller.Task;
import org.torrevio.commons.flowcontrol.taskcontroller.TaskController;
import org.torrevio.commons.flowcontrol.taskcontroller.TaskHandler;
import org.torrevio.commons.impl.gwt.client.flowcontrol.taskcontroller.GwtTaskController;

import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.Timer;

public class TaskControllerTest extends GWTTestCase {

	@Override
	public String getModuleName() {
		return "org.torrevio.commons.CommonsTest";
	}

	private final List<Throwable> reported = new ArrayList<Throwable>();

	/**
	 * Only IllegalStateException is kept back; any other exception fails the test as usual.
	 */
	@Override
	protected void reportUncaughtException(Throwable ex) {
		if (ex instanceof IllegalStateException) {
			reported.add(ex);
		} else {
			super.reportUncaughtException(ex);
		}
	}

	public void testTasksRunAndThePendingCountGoesBackToZero() {
		final List<String> log = new ArrayList<String>();
		final TaskController tasks = new GwtTaskController();
		final int[] runs = new int[1];
		tasks.scheduleDelayed(50, () -> {
			log.add("delayed");
		});
		TaskHandler cancelled = tasks.scheduleDelayed(10, () -> {
			log.add("cancelled");
		});
		tasks.scheduleIdle(() -> {
			log.add("idle");
		});
		tasks.scheduleFinally(() -> {
			log.add("finally");
		});
		// A task returning true runs again: runs 1 and 2 return true, and run 3 returns false, so
		// runs[0] ends at 3.
		tasks.scheduleDelayed(20, () -> ++runs[0] < 3);
		tasks.scheduleIdle(() -> {
			log.add("repeating idle");
			return false;
		});
		// Six tasks scheduled so far, including the one about to be cancelled.
		assertEquals(6, tasks.getPendingTasks());
		assertTrue(cancelled.cancel());
		// Cancelling removes the task from the count: 6 - 1 = 5.
		assertEquals(5, tasks.getPendingTasks());
		// Tasks that throw still end; delays that GWT's Timer refuses count nothing.
		tasks.scheduleIdle((Task) () -> {
			throw new IllegalStateException("idle");
		});
		tasks.scheduleDelayed(30, (Task) () -> {
			throw new IllegalStateException("delayed");
		});
		try {
			// A negative delay is refused with IllegalArgumentException.
			tasks.scheduleDelayed(-5, () -> {
			});
			fail();
		} catch (IllegalArgumentException refused) {
		}
		try {
			// A zero delay is refused the same way.
			tasks.scheduleDelayed(0, () -> false);
			fail();
		} catch (IllegalArgumentException refused) {
		}
		// 5 plus the two throwing tasks gives 7; the refused delays added nothing.
		assertEquals(7, tasks.getPendingTasks());

		delayTestFinish(5000);
		new Timer() {
			@Override
			public void run() {
				// Both throwing tasks were reported and still counted as ended.
				assertEquals(2, reported.size());
				// The finally task runs first, the 50 ms task last, and the cancelled task never
				// appears.
				assertEquals(Arrays.asList("finally", "idle", "repeating idle", "delayed"), log);
				assertEquals(3, runs[0]);
				assertFalse(tasks.hasPendingTasks());
				finishTest();
			}
		}.schedule(500);
	}
}
