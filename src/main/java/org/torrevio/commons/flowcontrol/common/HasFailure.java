package org.torrevio.commons.flowcontrol.common;

/**
 * If the operation you are performing may fail, then use this interface
 * to report failed operations.
 */
public interface HasFailure {

	/**
	 * Report a failed operation to the caller.
	 * 
	 * @param error the cause for the failure of this request. If null, then
	 *          the failure is unspecified.
	 */
	void failure(Throwable error);
	
}
