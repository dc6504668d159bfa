package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import no.melmeren.apps.jtr.oppdrag.comm.LoginState;

/** Logging in against the stand-in backend (J04). */
public class SessionTest extends AppTestCase {

    @BeforeClass
    public static void backendUp() throws Exception {
        startBackend();
    }

    @Test
    public void loginStoresTheSessionAndPicksTheOnlyTenant() {
        login(USER_EMAIL, USER_PASSWORD);
        LoginState state = app().getLoginStateObservable().blockingFirst();
        assertTrue(state.loggedIn);
        assertEquals(1, state.tenantId);
        assertEquals("KN", app().getUserInitials());
    }
}
