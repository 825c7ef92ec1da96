/*
 * Groups the enums that the tests use as event, operation and action types. Op.LOAD is the
 * operation the tests bind handlers to. The private constructor keeps the holder from being
 * instantiated.
 */
package org.torrevio.commons.client;

import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;

/**
 * The test app's event, operation and action enums.
 */
public final class TestFlow {
	public enum Ev implements IsEvent {
		SAVED, DELETED
	}

	public enum Op implements IsOperation {
		LOAD, SAVE
	}

	public enum Act implements IsExternalAction {
		OPEN, CLOSE
	}

	private TestFlow() {
	}
}
