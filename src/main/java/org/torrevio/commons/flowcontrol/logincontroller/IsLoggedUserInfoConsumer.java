package org.torrevio.commons.flowcontrol.logincontroller;

/**
 * L is the logged user info type. It must match the L of the LoginController this consumer is
 * passed to, because requiresLoggedUserInfo takes IsLoggedUserInfoConsumer<L>.
 */
public interface IsLoggedUserInfoConsumer<L> {

	/**
	 * The implementors must clean all data that was received from the logged user info fetch mechanism.
	 */
	void onLoggedUserInfoNotReadyYet();
	
	/**
	 * The implementors must consume the data that was set by the logged user info fetch mechanism with the method
	 * {@link LoginController#registerLoggedUserInfoProvider(Provider)}.
	 * This happens if the data was not available and all of a sudden it was made available (i.e. there was a network
	 * malfunction, the user was or had be logged in).
	 */
	void onLoggedUserInfoDataReady();
	
	/**
	 * The implementors must consume the data that was set by the logged user info fetch mechanism with the method
	 * {@link LoginController#registerLoggedUserInfoProvider(Provider)}.
	 * This happens if the data was not available and all of a sudden it was made available (i.e. there was a network
	 * malfunction, the user was or had be logged in).
	 * 
	 * @param loggedUserInfo loggedUserInfo information of the logged user.
	 */
	void onLoggedUserInfoDataUpdated(L loggedUserInfo);
}
