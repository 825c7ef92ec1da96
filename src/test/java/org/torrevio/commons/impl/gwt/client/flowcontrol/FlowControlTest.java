/*
 * JUnit tests for the GWT event bus, operation manager and action controller, and for
 * GwtFlowController, which hands out all three. Each test builds its components on the one
 * SimpleEventBus field. Handler calls are logged as strings in the shared list, which is then
 * compared with the expected order. The tests pin down once-bindings, unbinding, busy tracking and
 * loader toggling. They also check that handlers see the owner string given at construction as the
 * sender, or null for an ownerless controller.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.torrevio.commons.client.TestFlow.Act;
import org.torrevio.commons.client.TestFlow.Ev;
import org.torrevio.commons.client.TestFlow.Op;
import org.torrevio.commons.flowcontrol.actioncontroller.ActionController;
import org.torrevio.commons.flowcontrol.actioncontroller.ActionHandler;
import org.torrevio.commons.flowcontrol.common.BindRegistration;
import org.torrevio.commons.flowcontrol.eventbus.EventBus;
import org.torrevio.commons.flowcontrol.eventbus.EventHandler;
import org.torrevio.commons.flowcontrol.operationmanager.OperationHandler;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManager;
import org.torrevio.commons.flowcontrol.operationmanager.impl.OperationHandlerAdapter;
import org.torrevio.commons.flowcontrol.operationmanager.impl.OperationHandlerFactory;
import org.torrevio.commons.impl.gwt.client.flowcontrol.actioncontroller.GwtActionControllerImpl;
import org.torrevio.commons.impl.gwt.client.flowcontrol.eventbus.GwtEventBusImpl;
import org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager.GwtOperationManagerImpl;
import org.torrevio.commons.ui.HasLoader;

import com.google.web.bindery.event.shared.SimpleEventBus;

public class FlowControlTest {
	/**
	 * JUnit makes a new instance for each test method, so every test starts with a fresh bus and
	 * an empty log. Within one test, every component built on this bus reaches handlers bound
	 * through the others.
	 */
	private final SimpleEventBus bus = new SimpleEventBus();
	private final List<String> log = new ArrayList<String>();

	@Test
	public void eventBusBindsOnceFiresAndUnbinds() {
		EventBus<Ev> events = new GwtEventBusImpl<Ev>(bus, "owner");
		// The sender handed to handlers is the owner string given to the constructor.
		BindRegistration always = events.bindEvent(Ev.SAVED, (sender, event, params) -> log.add("always " + sender + " " + params[0]));
		events.bindEventOnce(Ev.SAVED, (sender, event, params) -> log.add("once " + params[0]));
		events.bindEvent(Ev.DELETED, (sender, event, params) -> log.add("deleted"));

		events.fireEvent(Ev.SAVED, 1);
		events.fireEvent(Ev.SAVED, 2);
		always.unbind();
		events.fireEvent(Ev.SAVED, 3);
		// Fire 1 reaches both SAVED handlers. Fire 2 reaches only the permanent one, because the
		// once binding was dropped. Fire 3 reaches neither after unbind. DELETED is never fired
		// here, so no "deleted" entry appears.
		assertEquals(Arrays.asList("always owner 1", "once 1", "always owner 2"), log);

		// One handler bound once to two events: each binding is dropped after its own event.
		log.clear();
		EventHandler<Ev> twice = (sender, event, params) -> log.add("twice " + event);
		events.bindEventOnce(Ev.SAVED, twice);
		events.bindEventOnce(Ev.DELETED, twice);
		events.fireEvent(Ev.SAVED);
		events.fireEvent(Ev.SAVED);
		events.fireEvent(Ev.DELETED);
		events.fireEvent(Ev.DELETED);
		// The second SAVED finds no handler. The first DELETED runs the permanent handler bound
		// earlier before the once binding, following binding order. The second DELETED runs only
		// the permanent handler.
		assertEquals(Arrays.asList("twice SAVED", "deleted", "twice DELETED", "deleted"), log);
	}

	@Test
	public void operationsTrackBusyStateHandlersAndLoaders() {
		OperationManager<Op> ops = new GwtOperationManagerImpl<Op>(bus, "owner");
		final boolean[] loading = new boolean[1];
		// Per the assertions below, this handler sets loading to true when LOAD begins and to
		// false when LOAD finishes.
		ops.bindOperation(Op.LOAD, OperationHandlerFactory.forLoaders(new HasLoader() {
			public void setLoading(boolean value) {
				loading[0] = value;
			}

			public boolean isLoading() {
				return loading[0];
			}
		}));
		ops.bindOperationOnce(Op.LOAD, new OperationHandlerAdapter<Op>() {
			@Override
			public void onOperationFinished(Object sender, Op operation, boolean success) {
				log.add("once finished " + success);
			}
		});
		// Told when an operation begins while none is pending and when a finish leaves none
		// pending. It gets the operation that caused the change, not the first one begun.
		ops.bindOperationsRunning(new OperationHandler<Op>() {
			public void onOperationBeginning(Object sender, Op operation) {
				log.add("first began " + operation);
			}

			public void onOperationFinished(Object sender, Op operation, boolean success) {
				log.add("last finished " + operation);
			}
		});

		ops.operationBeginning(Op.LOAD);
		assertTrue(loading[0]);
		ops.operationBeginning(Op.SAVE);
		assertTrue(ops.isBusy());
		// Pending operations are listed in the order they began.
		assertEquals(Arrays.asList(Op.LOAD, Op.SAVE), ops.getPendingOpList());
		assertEquals(2, ops.getPendingOps());

		// Finishing LOAD leaves SAVE pending, so only the once handler logs, and the running
		// handler stays silent.
		assertTrue(ops.operationFinished(Op.LOAD, true));
		assertFalse(loading[0]);
		assertTrue(ops.isOpPending(Op.SAVE));
		assertFalse(ops.isOpPending(Op.LOAD));
		assertTrue(ops.operationFinished(Op.SAVE, false));
		// Returns false because SAVE is no longer pending, yet the expected log shows the running
		// handler is told a second time.
		assertFalse(ops.operationFinished(Op.SAVE, false));
		ops.operationBeginning(Op.LOAD);
		ops.operationFinished(Op.LOAD, false);

		assertFalse(ops.isBusy());
		assertEquals(0, ops.getPendingOpCount());
		// The last pair comes from LOAD begun and finished again. The once handler was dropped
		// after its first finish, so it no longer logs.
		assertEquals(Arrays.asList("first began LOAD", "once finished true", "last finished SAVE", "last finished SAVE",
				"first began LOAD", "last finished LOAD"), log);

		// Another manager on the same bus is no part of this manager's running state; one handler
		// bound once to two operations is dropped after each one's own finish.
		log.clear();
		OperationManager<Op> other = new GwtOperationManagerImpl<Op>(bus, "other");
		OperationHandlerAdapter<Op> once = new OperationHandlerAdapter<Op>() {
			@Override
			public void onOperationFinished(Object sender, Op operation, boolean success) {
				log.add("once " + operation);
			}
		};
		ops.bindOperationOnce(Op.LOAD, once);
		ops.bindOperationOnce(Op.SAVE, once);
		ops.operationBeginning(Op.LOAD);
		// The other manager's operations don't count as pending here, so ops reports no
		// first-began. Its finish still reaches the once handler bound on the shared bus and logs
		// "once SAVE". The second SAVE finds that binding gone.
		other.operationBeginning(Op.SAVE);
		other.operationFinished(Op.SAVE, true);
		other.operationBeginning(Op.SAVE);
		other.operationFinished(Op.SAVE, true);
		ops.operationFinished(Op.LOAD, true);
		ops.operationBeginning(Op.LOAD);
		ops.operationFinished(Op.LOAD, true);
		// On LOAD's finish, the running handler, bound earlier, logs before the once handler.
		assertEquals(Arrays.asList("first began LOAD", "once SAVE", "last finished LOAD", "once LOAD", "first began LOAD",
				"last finished LOAD"), log);
	}

	@Test
	public void actionsAreInvokedWithTheirParams() {
		ActionController<Act> actions = new GwtActionControllerImpl<Act>(bus, "owner");
		// One-slot array, so the lambda can store the params array it receives.
		final Object[][] got = new Object[1][];
		actions.bindAction(Act.OPEN, (sender, action, params) -> got[0] = params);
		ActionHandler<Act> once = (sender, action, params) -> log.add(sender + " " + action);
		actions.bindActionOnce(Act.CLOSE, once);
		// The same handler is bound once twice, and each invoke uses up one of the two bindings,
		// so both CLOSE calls log.
		actions.bindActionOnce(Act.CLOSE, once);

		actions.invokeAction(Act.OPEN, "doc", 7);
		actions.invokeAction(Act.CLOSE);
		actions.invokeAction(Act.CLOSE);
		assertArrayEquals(new Object[] { "doc", 7 }, got[0]);
		assertEquals(Arrays.asList("owner CLOSE", "owner CLOSE"), log);
	}

	@Test
	public void flowControllersShareTheBusAndFireWithoutOwner() {
		// Both controllers share the bus. Only the first has an owner.
		GwtFlowController<Ev, Op, Act> owned = new GwtFlowController<Ev, Op, Act>(bus, "view");
		GwtFlowController<Ev, Op, Act> ownerless = new GwtFlowController<Ev, Op, Act>(bus);
		owned.eventBus().bindEvent(Ev.SAVED, (sender, event, params) -> log.add("event from " + sender));
		owned.actionController().bindAction(Act.OPEN, (sender, action, params) -> log.add("action from " + sender));
		owned.operationManager().bindOperation(Op.SAVE, new OperationHandlerAdapter<Op>() {
			@Override
			public void onOperationBeginning(Object sender, Op operation) {
				log.add("op from " + sender);
			}
		});

		ownerless.eventBus().fireEvent(Ev.SAVED);
		ownerless.actionController().invokeAction(Act.OPEN);
		ownerless.operationManager().operationBeginning(Op.SAVE);
		owned.eventBus().fireEvent(Ev.SAVED);
		// Each handler bound through the owned controller sees null as the sender when the
		// ownerless one fires, and sees "view" when the owned one fires.
		assertEquals(Arrays.asList("event from null", "action from null", "op from null", "event from view"), log);
		assertFalse(owned.operationManager().isBusy());
		// SAVE began on the ownerless controller's manager and never finished, so only that
		// manager is busy.
		assertTrue(ownerless.operationManager().isBusy());
	}
}
