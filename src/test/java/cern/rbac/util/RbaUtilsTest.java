/*
 * Checks that the static RbaUtils queries answer from the token in ClientTierTokenHolder. A
 * logged-in account gives its user name, host name and roles. No token, or a token whose fields
 * are null, gives null or false. Only some account kinds count as personal. The holder is cleared
 * after every test so one test's token cannot answer another's queries.
 */
package cern.rbac.util;

import cern.rbac.common.RbaToken;
import cern.rbac.common.authentication.LoginPolicy;
import cern.rbac.util.authentication.LoginService;
import cern.rbac.util.authentication.LoginServiceBuilder;
import cern.rbac.util.holder.ClientTierTokenHolder;

import java.net.InetAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RbaUtilsTest {

    /**
     * Runs after every test, failing ones included, because the holder is static and shared by the
     * whole test run.
     */
    @AfterEach
    void clearToken() {
        ClientTierTokenHolder.clear();
    }

    @Test
    void readsTheLoggedInUsersToken() throws Exception {
        // Building the service logs in and fills the holder; closing it at the end of the block
        // empties the holder again.
        try (LoginService ignored = LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.KERBEROS).build()) {
            assertEquals("jdoe", RbaUtils.getUserName());
            // The token is expected to carry the name of the machine the test runs on.
            assertEquals(InetAddress.getLocalHost().getHostName(), RbaUtils.getHostName());
            assertTrue(RbaUtils.hasUserRole("OPERATOR"));
            assertFalse(RbaUtils.hasUserRole("ADMIN"));
        }
    }

    @Test
    void noTokenOrAnEmptyOneCountsAsNotLoggedIn() {
        // All five constructor arguments are null, so the token has no user; the queries must
        // answer as for no token and must not throw on the missing user.
        RbaToken emptyToken = new RbaToken(null, null, null, null, null);
        for (RbaToken token : new RbaToken[] {null, emptyToken}) {
            ClientTierTokenHolder.setRbaToken(token);
            assertNull(RbaUtils.getUserName());
            assertNull(RbaUtils.getHostName());
            assertFalse(RbaUtils.hasUserRole("OPERATOR"));
            // isPersonalToken is given the token itself, so it must also answer false for a null
            // argument.
            assertFalse(RbaUtils.isPersonalToken(token));
        }
    }

    @Test
    void onlyPrimaryAndSecondaryAccountsArePersonal() throws Exception {
        // Per these fixtures, Kerberos gives the PRIMARY account and the explicit login gives the
        // admin account; both count as personal. The location login gives the console service
        // account, so only the last is refused.
        assertTrue(RbaUtils.isPersonalToken(login(LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.KERBEROS))));
        assertTrue(RbaUtils.isPersonalToken(login(LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.EXPLICIT)
                .userName("jdoe-admin").userPassword("admin-secret"))));
        assertFalse(RbaUtils.isPersonalToken(login(LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.LOCATION))));
    }

    /**
     * Returns the token held while the service is open; the reference stays usable after close,
     * although the holder is then empty.
     */
    private static RbaToken login(LoginServiceBuilder builder) throws Exception {
        try (LoginService ignored = builder.build()) {
            return ClientTierTokenHolder.getRbaToken();
        }
    }
}
