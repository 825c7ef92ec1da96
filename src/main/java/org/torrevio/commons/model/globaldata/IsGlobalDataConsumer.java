package org.torrevio.commons.model.globaldata;

/**
 * Interface to be implemented by classes which 
 * are interested in publishings of global data values
 *
 * @see GlobalDataController 
 */
public interface IsGlobalDataConsumer<G extends Enum<? extends IsGlobalData>> {
	/*
	 * The methods of this interface are called by GlobalDataController
	 * each time when a value of a required global data is updated 
	 * and every time when the readiness of the required values changes
	 */
	void onRequiredGlobalDataUpdated(G singleUpdateRequirement);
	/**
	 * This and onRequiredGlobalDataReady are called only when readiness differs from the last one
	 * reported to this consumer.
	 */
	void onRequiredGlobalDataNotReadyYet();
	void onRequiredGlobalDataReady();
}
