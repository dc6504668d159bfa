package no.melmeren.apps.jtr.oppdrag.comm;

/**
 * confirmed is false while the state is only restored from preferences and not yet answered by
 * the backend (start-up, or no network).
 */
public class LoginState {

    public final boolean loggedIn;
    public final boolean confirmed;
    public final int tenantId;

    public LoginState(boolean loggedIn, boolean confirmed, int tenantId) {
        this.loggedIn = loggedIn;
        this.confirmed = confirmed;
        this.tenantId = tenantId;
    }
}
