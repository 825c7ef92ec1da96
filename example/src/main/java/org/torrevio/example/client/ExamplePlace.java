package org.torrevio.example.client;

import org.torrevio.commons.flowcontrol.placecontroller.IsPlace;

/** The example's two places. */
public enum ExamplePlace implements IsPlace {
	HOME, ABOUT
}
