/*
 * Drives RbaAuthenticator's console prompts by swapping System.in for a stream of typed lines,
 * then checks the token left in ClientTierTokenHolder. After each test, the original input stream
 * is put back and the holder is emptied.
 */
package cern.rbac.util.authentication;

import cern.rbac.client.authentication.AuthenticationException;
import cern.rbac.common.RbaToken;
import cern.rbac.common.authentication.LoginPolicy;
import cern.rbac.util.holder.ClientTierTokenHolder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RbaAuthenticatorTest {

    /**
     * Saved when the test instance is created, so restore() can put it back whatever a test
     * installed.
     */
    private final InputStream standardInput = System.in;

    @AfterEach
    void restore() {
        System.setIn(standardInput);
        ClientTierTokenHolder.clear();
    }

    @Test
    void loginStoresTheTokenOfTheTypedAccount() throws Exception {
        // Each line answers one prompt: first the user name, then the password.
        type("jdoe\nwrong\n");
        assertThrows(AuthenticationException.class, () -> RbaAuthenticator.login(LoginPolicy.EXPLICIT));
        assertNull(ClientTierTokenHolder.getRbaToken());

        type("jdoe-admin\nadmin-secret\n");
        RbaAuthenticator.login(LoginPolicy.EXPLICIT);
        assertEquals("jdoe-admin", ClientTierTokenHolder.getRbaToken().getUser().getName());
    }

    @Test
    void loginExplicitIfPersonalTokenNotPresentGivesOnlyPersonalTokens() throws Exception {
        type("jdoe\njdoe-secret\n");
        // With no token held, the method prompts and returns the token of the personal account.
        assertEquals("jdoe", RbaAuthenticator.loginExplicitIfPersonalTokenNotPresent().getUser().getName());

        type("console\nconsole-secret\n");
        AuthenticationException refused =
                assertThrows(AuthenticationException.class, RbaAuthenticator::loginExplicitIfPersonalTokenNotPresent);
        // A service account is refused with a message that names its account type.
        assertEquals("'console' is not a PERSONAL account. It is of type SERVICE", refused.getMessage());

        RbaAuthenticator.login(LoginPolicy.KERBEROS);
        RbaToken present = ClientTierTokenHolder.getRbaToken();
        type("");
        // With a personal Kerberos token already held, the same object is returned without a
        // prompt, so empty input is enough.
        assertSame(present, RbaAuthenticator.loginExplicitIfPersonalTokenNotPresent());
    }

    private static void type(String lines) {
        // The UTF-8 bytes of the lines become the input that the next prompt reads.
        System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
    }
}
