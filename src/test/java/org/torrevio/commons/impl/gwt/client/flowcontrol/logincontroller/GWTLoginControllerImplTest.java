/*
 * Tests GWTLoginControllerImpl through a subclass that keeps the logged user name in a plain field
 * and accepts a single password. The subclass registers a provider that records the login status
 * at each fetch and returns that field. Login and logout change the field and then refresh the
 * logged user info. One test runs through several steps in order: a failed login, a good login, a
 * change made straight to the field, a logout, and a login after a consumer is unbound. It then
 * checks the consumer and response callbacks and the recorded statuses.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol.logincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.torrevio.commons.flowcontrol.logincontroller.IsLoggedUserInfoConsumer;
import org.torrevio.commons.flowcontrol.logincontroller.IsLoginFailedCause;
import org.torrevio.commons.flowcontrol.logincontroller.LoginController;
import org.torrevio.commons.flowcontrol.logincontroller.LoginController.LoginStatus;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManager;

public class GWTLoginControllerImplTest {

	enum Cause implements IsLoginFailedCause {
		BAD_PASSWORD
	}

	/** The test app's login controller over an in-memory "server" session. */
	static class AppLoginController extends GWTLoginControllerImpl<String, Cause, Void, Boolean> {
		/**
		 * Null means nobody is logged. The test also writes it directly before refreshing.
		 */
		String sessionUser;

		AppLoginController() {
			// Each fetch records the status, hands over the current user, and ends with true only
			// when a user is set.
			registerLoggedUserInfoProvider(receiver -> {
				statuses.add(getLoginStatus());
				receiver.success(sessionUser);
				receiver.onEnd(sessionUser != null);
			});
		}

		final List<LoginStatus> statuses = new ArrayList<LoginStatus>();

		@Override
		public <O extends Enum<? extends IsOperation>> void tryLogin(String userName, String password, Void extra,
				LoginResponse<String, Cause> loginResponse, O operation, OperationManager<O> opManagerTrigger) {
			tryLogin(userName, password, extra, loginResponse, operation, opManagerTrigger, true);
		}

		@Override
		public <O extends Enum<? extends IsOperation>> void tryLogin(String userName, String password, Void extra,
				LoginResponse<String, Cause> loginResponse, O operation, OperationManager<O> opManagerTrigger, boolean updateStatus) {
			// Any other password, null included, fails with BAD_PASSWORD and no error, and leaves
			// the session as it was.
			if (!"secret".equals(password)) {
				loginResponse.onLoginFailed(Cause.BAD_PASSWORD, null);
				return;
			}
			sessionUser = userName;
			// Refreshing first is what lets onLoginOk receive the new user from getLoggedUserInfo.
			refreshLoggedUserInfo();
			loginResponse.onLoginOk(getLoggedUserInfo());
		}

		@Override
		public <O extends Enum<? extends IsOperation>> void logout(LogoutResponse<Boolean> logoutResponse, O operation,
				OperationManager<O> opManagerTrigger) {
			sessionUser = null;
			refreshLoggedUserInfo();
			logoutResponse.onLogout(true);
		}
	}

	private final List<String> log = new ArrayList<String>();

	private final LoginController.LoginResponse<String, Cause> response = new LoginController.LoginResponse<String, Cause>() {
		public void onLoginOk(String loggedUserInfo) {
			log.add("ok " + loggedUserInfo);
		}

		public void onLoginFailed(Cause cause, Throwable error) {
			log.add("failed " + cause);
		}
	};

	private final IsLoggedUserInfoConsumer<String> consumer = new IsLoggedUserInfoConsumer<String>() {
		public void onLoggedUserInfoNotReadyYet() {
			log.add("not ready");
		}

		public void onLoggedUserInfoDataReady() {
			log.add("ready");
		}

		public void onLoggedUserInfoDataUpdated(String loggedUserInfo) {
			log.add("updated " + loggedUserInfo);
		}
	};

	@Test
	public void loginLogoutAndLoggedUserInfoConsumers() {
		AppLoginController login = new AppLoginController();
		assertEquals(LoginStatus.NOT_LOGGED, login.getLoginStatus());
		// Registering a consumer already triggers a fetch, which gives the opening "not ready" and
		// "ready" entries.
		LoginController.Handler handler = login.requiresLoggedUserInfo(consumer);

		login.tryLogin("ann", "wrong", null, response);
		assertFalse(login.isLogged());
		login.tryLogin("ann", "secret", null, response);
		assertEquals(LoginStatus.LOGGED, login.getLoginStatus());
		assertEquals("ann", login.getLoggedUserInfo());

		login.sessionUser = "bob";
		login.refreshLoggedUserInfo();
		login.logout(result -> log.add("logout " + result));
		assertEquals(LoginStatus.NOT_LOGGED, login.getLoginStatus());

		// After this, the consumer gets no more notices, so the last login logs only "ok ann".
		handler.unbind();
		login.tryLogin("ann", "secret", null, response);
		assertTrue(login.isLogged());
		assertEquals(Arrays.asList("not ready", "ready", "failed BAD_PASSWORD", "not ready", "updated ann", "ok ann",
				"not ready", "updated bob", "not ready", "updated null", "logout true", "ok ann"), log);
		// There are five fetches: one at registration, then one each for the good login, the
		// direct refresh, the logout and the final login. The failed login returns before
		// fetching. Every fetch sees TRYING_LOGIN.
		assertEquals(Arrays.asList(LoginStatus.TRYING_LOGIN, LoginStatus.TRYING_LOGIN, LoginStatus.TRYING_LOGIN,
				LoginStatus.TRYING_LOGIN, LoginStatus.TRYING_LOGIN), login.statuses);
	}
}
