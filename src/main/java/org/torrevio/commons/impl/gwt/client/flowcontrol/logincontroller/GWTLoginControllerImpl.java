/*
 * Keeps the client's logged user info and login status and notifies registered consumers as that
 * info is loaded or refreshed. Consumers register through the requiresLoggedUserInfo variants,
 * which can restrict delivery to times when the consumer, or its display, is active. Registration
 * either delivers the cached info immediately or starts a refresh through the registered provider.
 * A refresh clears the info, sets TRYING_LOGIN and notifies, then on each provider outcome sets
 * the status, calls an overridable hook and notifies again. Subclasses supply the six-argument
 * tryLogin and three-argument logout that the shorter overloads call.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol.logincontroller;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.flowcontrol.common.Provider;
import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.flowcontrol.logincontroller.IsLoggedUserInfoConsumer;
import org.torrevio.commons.flowcontrol.logincontroller.IsLoginFailedCause;
import org.torrevio.commons.flowcontrol.logincontroller.LoginController;
import org.torrevio.commons.flowcontrol.placecontroller.IsPlace;
import org.torrevio.commons.flowcontrol.placecontroller.PlaceController;
import org.torrevio.commons.ui.HasDisplay;
import org.torrevio.commons.ui.IsActivable;
import org.torrevio.commons.utils.FormatterLogger;

public abstract class GWTLoginControllerImpl<
    L,
    F extends Enum<?> & IsLoginFailedCause,
    E,
    R>
    implements LoginController<L, F, E, R> {

    private static final FormatterLogger logger = FormatterLogger.getLogger(GWTLoginControllerImpl.class);

    protected Provider<L> loggedUserInfoProvider;
    protected PlaceController placeController;
    protected Enum<? extends IsPlace> signInView;
    protected L loggedUserInfo;
    /**
     * Starts as NOT_LOGGED, becomes TRYING_LOGIN while a refresh runs, then LOGGED or NOT_LOGGED
     * depending on the outcome.
     */
    private LoginStatus loginStatus = LoginStatus.NOT_LOGGED;
    /**
     * Registration order is kept; a consumer appears at most once because
     * requiresLoggedUserInfoImpl reuses an equal entry instead of adding another.
     */
    private final List<HandlerImpl> handlers = new ArrayList<HandlerImpl>();

    /**
     * One consumer's registration, returned to it as the Handler used to unbind. notified records
     * whether it has already received onLoggedUserInfoDataReady, so that later deliveries go to
     * onLoggedUserInfoDataUpdated.
     */
    private class HandlerImpl implements Handler {
        private IsLoggedUserInfoConsumer<L> consumer;
        public boolean notified;
        public boolean checkIfActive;
        public boolean checkDisplayInstead;

        public HandlerImpl(IsLoggedUserInfoConsumer<L> consumer, boolean checkIfActive,
            boolean checkDisplayInstead) {
            this.consumer = consumer;
            this.checkIfActive = checkIfActive;
            this.checkDisplayInstead = checkDisplayInstead;
        }

        @Override
        public void unbind() {
            // remove relies on equals, so it drops the entry for this consumer on this controller.
            handlers.remove(this);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Equality and hash cover only the owning controller and the consumer, not the flags,
            // so registering the same consumer again finds the existing entry.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((consumer == null) ? 0 : consumer.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            @SuppressWarnings("unchecked")
            HandlerImpl other = (HandlerImpl) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (consumer == null) {
                if (other.consumer != null)
                    return false;
            } else if (!consumer.equals(other.consumer))
                return false;
            return true;
        }

        private GWTLoginControllerImpl getOuterType() {
            return GWTLoginControllerImpl.this;
        }
    }

    @Override
    public void tryLogin(final String loginName, final String loginPassword,
        final E loginExtraParameters,
        final LoginResponse<L, F> loginResponse) {
        // Passes null for the two trailing arguments of the six-argument form.
        tryLogin(loginName, loginPassword, loginExtraParameters, loginResponse, null, null);
    }

    @Override
    public void registerLoggedUserInfoProvider(Provider<L> provider) {
        loggedUserInfoProvider = provider;
    }

    @Override
    public Provider<L> getRegisteredLoggedUserInfoProvider() {
        return loggedUserInfoProvider;
    }

    @Override
    public <P extends Enum<? extends IsPlace>> void initPlaces(PlaceController placeController,
        P signInView) {
        this.placeController = placeController;
        this.signInView = signInView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <P extends Enum<? extends IsPlace>> P getSignInView() {
        // The caller picks P; if it does not match the stored constant's type, a
        // ClassCastException appears where the result is used.
        return (P) signInView;
    }

    @Override
    public boolean isLogged() {
        // Depends only on loggedUserInfo being non-null, not on loginStatus.
        return loggedUserInfo != null;
    }

    @Override
    public L getLoggedUserInfo() {
        return loggedUserInfo;
    }

    @Override
    public void refreshLoggedUserInfo() {
        // With no provider, the method throws before it changes any state.
        if (loggedUserInfoProvider == null) {
            throw new IllegalArgumentException(
                "A logged user info provider is required to call refreshLoggedUserInfo");
        }
        // The info is cleared and the status set before notifying, so eligible consumers get
        // onLoggedUserInfoNotReadyYet, and registrations made meanwhile see TRYING_LOGIN and do
        // not start a second refresh.
        loginStatus = LoginStatus.TRYING_LOGIN;
        loggedUserInfo = null;
        notifyConsumers(null);
        loggedUserInfoProvider.provide(new Receiver<L>() {
            @Override
            public void onEnd(boolean success) {
                // Whether this hook runs before or after the outcome callbacks depends on the
                // provider.
                GWTLoginControllerImpl.this.onRefreshLoggedUserInfoProviderEnd(success);
            }

            @Override
            public void success(L result) {
                loggedUserInfo = result;
                // A null result arrives as a success but leaves the status NOT_LOGGED.
                loginStatus = isLogged() ? LoginStatus.LOGGED : LoginStatus.NOT_LOGGED;
                // The hook runs before consumers are notified, so a subclass sees the new info
                // first.
                GWTLoginControllerImpl.this.onRefreshLoggedUserInfoProviderSuccess(result);
                notifyConsumers(result);
            }

            @Override
            public void failure(Throwable failure) {
                // loggedUserInfo stays null from the start of the refresh, so consumers are
                // notified with null.
                loginStatus = LoginStatus.NOT_LOGGED;
                GWTLoginControllerImpl.this.onRefreshLoggedUserInfoProviderFailure(failure);
                notifyConsumers(null);
            }

            @Override
            public void constraintViolation(Set<ConstraintViolation<?>> violations) {
                loginStatus = LoginStatus.NOT_LOGGED;
                GWTLoginControllerImpl.this
                    .onRefreshLoggedUserInfoProviderConstraintViolation(violations);
                notifyConsumers(null);
            }
        });
    }

    /**
     * Empty hooks that subclasses may override; each runs before the matching notifyConsumers
     * call.
     */
    protected void onRefreshLoggedUserInfoProviderConstraintViolation(
        Set<ConstraintViolation<?>> violations) {
    }

    protected void onRefreshLoggedUserInfoProviderFailure(Throwable failure) {
    }

    protected void onRefreshLoggedUserInfoProviderSuccess(L result) {
    }
    
    protected void onRefreshLoggedUserInfoProviderEnd(boolean success) {
    }

    @Override
    public LoginStatus getLoginStatus() {
        return loginStatus;
    }

    @Override
    public Handler requiresLoggedUserInfo(IsLoggedUserInfoConsumer<L> consumer) {
        return requiresLoggedUserInfoImpl(consumer, false, false);
    }

    @Override
    public <T extends IsLoggedUserInfoConsumer<L> & IsActivable> Handler requiresLoggedUserInfoIfActive(
        T consumer) {
        return requiresLoggedUserInfoImpl(consumer, true, false);
    }

    @Override
    public <T extends IsLoggedUserInfoConsumer<L> & HasDisplay<? extends IsActivable, ?, ?, ?>> Handler requiresLoggedUserInfoIfDisplayActive(
        T consumer) {
        return requiresLoggedUserInfoImpl(consumer, true, true);
    }

    private Handler requiresLoggedUserInfoImpl(IsLoggedUserInfoConsumer<L> consumer,
        boolean checkIfActive,
        boolean checkDisplayInstead) {
        HandlerImpl h = new HandlerImpl(consumer, checkIfActive, checkDisplayInstead);
        // Found by consumer, so a repeat registration updates the existing entry's flags and keeps
        // its notified state.
        int idx = handlers.indexOf(h);
        if (idx >= 0) {
            h = handlers.get(idx);
            h.checkIfActive = checkIfActive;
            h.checkDisplayInstead = checkDisplayInstead;
        } else {
            handlers.add(h);
        }
        logger.debug("Consumer {0} requires logged user info ({1} handlers)", consumer,
            handlers.size());
        // Delivers now when no activity check is requested, when the consumer itself is active,
        // or, with checkDisplayInstead, when its display is active. An inactive consumer is still
        // registered and is reached by a later notifyConsumers once it is active.
        if (!checkIfActive
            || (!checkDisplayInstead && consumer instanceof IsActivable && ((IsActivable) consumer)
                .isActive())
            || (checkDisplayInstead
            && consumer instanceof HasDisplay
            && ((HasDisplay<?, ?, ?, ?>) consumer).getDisplay() instanceof IsActivable
            && ((IsActivable) ((HasDisplay<?, ?, ?, ?>) consumer).getDisplay()).isActive())) {
            if (loggedUserInfo != null) {
                logger.debug("Logged user info ready");
                // Marked as notified, as notifyConsumers does, so this consumer's next
                // notification is onLoggedUserInfoDataUpdated.
                h.notified = true;
                consumer.onLoggedUserInfoDataReady();
            } else if (loginStatus != LoginStatus.TRYING_LOGIN) {
                logger.debug("Logged user info not ready. Refreshing...");
                // The refresh notifies this new handler at once with onLoggedUserInfoNotReadyYet,
                // then with onLoggedUserInfoDataReady when the provider answers.
                refreshLoggedUserInfo();
            } else {
                logger.debug("Logged user info not ready but was already refreshing it.");
            }
        }
        return h;
    }

    private void notifyConsumers(L loggedUserInfo) {
        logger.debug("Notifying status={0} lui={1} to {2} handlers", loginStatus, loggedUserInfo,
            handlers.size());
        for (HandlerImpl h : handlers) {
            // Skip handlers that require an active consumer (or display) when it is not active
            if (h.checkIfActive
                && ((h.checkDisplayInstead
                || !(h.consumer instanceof IsActivable)
                || !((IsActivable) h.consumer).isActive()) &&
                (!h.checkDisplayInstead
                    || !(h.consumer instanceof HasDisplay)
                    || !(((HasDisplay<?, ?, ?, ?>) h.consumer)
                        .getDisplay() instanceof IsActivable)
                    || !((IsActivable) ((HasDisplay<?, ?, ?, ?>) h.consumer).getDisplay())
                        .isActive()))) {
                continue;
            }
            switch (loginStatus) {
                case TRYING_LOGIN:
                    // Does not change notified, so the first result after this still arrives as
                    // onLoggedUserInfoDataReady.
                    h.consumer.onLoggedUserInfoNotReadyYet();
                    break;
                case LOGGED:
                case NOT_LOGGED:
                    // NOT_LOGGED also counts as ready: a consumer's first result call is
                    // onLoggedUserInfoDataReady even when the info is null, and later calls pass
                    // the info, possibly null, to onLoggedUserInfoDataUpdated.
                    if (!h.notified) {
                        h.consumer.onLoggedUserInfoDataReady();
                        h.notified = true;
                    } else {
                        h.consumer.onLoggedUserInfoDataUpdated(loggedUserInfo);
                    }
                    break;
            }
        }
    }

    @Override
    public void logout(LogoutResponse<R> logoutResponse) {
        // Passes null for the two trailing arguments of the three-argument form.
        logout(logoutResponse, null, null);
    }

    @Override
    public boolean isLocalAccountStorageSupported() {
        return false;
    }

}
