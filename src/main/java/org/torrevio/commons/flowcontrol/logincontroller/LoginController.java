package org.torrevio.commons.flowcontrol.logincontroller;

import org.torrevio.commons.flowcontrol.common.Provider;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManager;
import org.torrevio.commons.flowcontrol.placecontroller.IsPlace;
import org.torrevio.commons.flowcontrol.placecontroller.PlaceController;
import org.torrevio.commons.ui.HasDisplay;
import org.torrevio.commons.ui.IsActivable;

/**
 * L is the logged user info and F is the enum of login failure causes. E is extra data passed with
 * each tryLogin, and R is the result handed to LogoutResponse.
 */
public interface LoginController<L, F extends Enum<?> & IsLoginFailedCause, E, R> {

	enum LoginStatus {
		NOT_LOGGED, TRYING_LOGIN, LOGGED
	}

	public interface LoginResponse<L, F extends Enum<?> & IsLoginFailedCause> {

		void onLoginOk(L loggedUserInfo);

		/**
		 * The cause is a constant of the F enum, and error carries the underlying throwable, if
		 * there is one.
		 */
		void onLoginFailed(F cause, Throwable error);
	}

	interface LogoutResponse<R> {

		void onLogout(R result);
	}

	<P extends Enum<? extends IsPlace>> void initPlaces(PlaceController placeController, P signInView);

	<P extends Enum<? extends IsPlace>> P getSignInView();

	/**
	 * The provider hands L to a Receiver, so user info may be fetched asynchronously. Consumers
	 * learn of changes through IsLoggedUserInfoConsumer.
	 */
	void registerLoggedUserInfoProvider(Provider<L> loggedUserInfoProvider);

	Provider<L> getRegisteredLoggedUserInfoProvider();

	/**
	 * The outcome is reported through loginResponse, not a return value.
	 */
	void tryLogin(String userName, String password, E extra, LoginResponse<L, F> loginResponse);

	<O extends Enum<? extends IsOperation>> void tryLogin(String userName, String password, E extra, LoginResponse<L, F> loginResponse, O operation,
		OperationManager<O> opManagerTrigger);

	<O extends Enum<? extends IsOperation>> void tryLogin(String userName, String password, E extra, LoginResponse<L, F> loginResponse, O operation,
		OperationManager<O> opManagerTrigger, boolean updateStatus);

	/**
	 * Gives only a boolean view of the state. getLoginStatus also tells TRYING_LOGIN apart.
	 */
	boolean isLogged();

	L getLoggedUserInfo();

	/**
	 * Logs out the user; the result is reported to the given {@link LogoutResponse}.
	 */
	void logout(LogoutResponse<R> logoutResponse);

	<O extends Enum<? extends IsOperation>> void logout(LogoutResponse<R> logoutResponse, O operation, OperationManager<O> opManagerTrigger);

	/**
	 * @return the login status.
	 */
	LoginStatus getLoginStatus();

	/**
	 * Makes the app update its logged user information.
	 */
	void refreshLoggedUserInfo();

	/**
	 * 
	 * @param callback
	 * @return the handler that can be used to cancel the {@link IsLoggedUserInfoConsumer} via the method
	 *         {@link Handler#unbind()}
	 */
	Handler requiresLoggedUserInfo(IsLoggedUserInfoConsumer<L> callback);

	/**
	 * The change in availability of logged user info data will be notified to the provided callback indicating when it
	 * needs to be shown / hidden.
	 * 
	 * @param <T> must be a {@link IsActivable} subinterface that is implemented by the subclass that is doing the
	 *        request.
	 * @param loggedUserInfoConsumer the notification will be sent when {@link IsActivable#start()} or
	 *        {@link IsActivable#stop()} is called, the logged user info will be not ready yet / ready.
	 * @return the handler that can be used to cancel the {@link IsLoggedUserInfoConsumer} via the method
	 *         {@link Handler#unbind()}
	 */
	<T extends IsLoggedUserInfoConsumer<L> & IsActivable> Handler requiresLoggedUserInfoIfActive(T loggedUserInfoConsumer);

	/**
	 * The change in availability of logged user info will be notified to the provided callback indicating when it needs
	 * to be shown / hidden.
	 * 
	 * @param <T> must be a {@link HasDisplay} subinterface that is implemented by the subclass that is doing the
	 *        request.
	 * @param loggedUserInfoConsumer the notification will be sent when {@link IsActivable#start()} or
	 *        {@link IsActivable#stop()} is called, the logged user info will be not ready yet / ready.
	 * @return the handler that can be used to cancel the {@link IsLoggedUserInfoConsumer} via the method
	 *         {@link Handler#unbind()}
	 */
	<T extends IsLoggedUserInfoConsumer<L> & HasDisplay<? extends IsActivable, ?, ?, ?>> Handler requiresLoggedUserInfoIfDisplayActive(
			T loggedUserInfoConsumer);

	/**
	 * @return true if local account storage is supported.
	 */
	boolean isLocalAccountStorageSupported();

	/**
	 * Returned by the requiresLoggedUserInfo methods. Calling unbind stops notifications to the
	 * consumer that was registered.
	 */
	public interface Handler {

		void unbind();
	}
}
