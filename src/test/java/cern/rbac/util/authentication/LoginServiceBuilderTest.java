/*
 * Exercises LoginServiceBuilder end to end. It covers each login policy and the DEFAULT fallback
 * chain, failed logins, role narrowing, a caller's callback handler and the initial-login policy.
 * It also covers token lifetime, auto refresh, the service's relogin, logout and new-user login,
 * forwarding encoded tokens to a client, and the BeanFactory. Every check reads the static
 * ClientTierTokenHolder, which build() fills and close() empties. One helper reads the holder's
 * private listener map by reflection, so that a test can remove the listener that build adds.
 */
package cern.rbac.util.authentication;

import cern.cmw.util.config.Configuration;
import cern.cmw.util.config.ConfigurationBuilder;
import cern.rbac.client.authentication.AuthenticationException;
import cern.rbac.common.RbaToken;
import cern.rbac.common.RoleUtils;
import cern.rbac.common.authentication.LoginPolicy;
import cern.rbac.util.holder.ClientTierRbaTokenChangeListener;
import cern.rbac.util.holder.ClientTierTokenHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginServiceBuilderTest {

    /**
     * Needed beyond close(): some tests build services they never close, and their token must not
     * leak into the next test.
     */
    @AfterEach
    void clearToken() {
        ClientTierTokenHolder.clear();
    }

    @Test
    void buildLogsInByEachLoginPolicy() throws Exception {
        // With the standard configuration, LOCATION gives the console account, Kerberos gives
        // jdoe, and EXPLICIT gives the account named on the builder.
        assertLogsInAs("console", LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.LOCATION));
        assertLogsInAs("jdoe", LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.KERBEROS));
        assertLogsInAs("jdoe-admin", LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.EXPLICIT)
                .userName("jdoe-admin").userPassword("admin-secret"));
        // DEFAULT stops at its first step, the location login, so it gives console just as
        // LOCATION does.
        assertLogsInAs("console", LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.DEFAULT));
    }

    @Test
    void defaultPolicyFallsBackFromLocationToKerberosToExplicit() throws Exception {
        // An empty location account makes DEFAULT's location step unusable, so it falls back to
        // Kerberos and gives jdoe.
        Configuration noLocation = configurationWith("rbac.login.location.account", "");
        assertLogsInAs("jdoe", LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.DEFAULT).configuration(noLocation));

        // Copies noLocation, keeping its empty location account, and also empties the Kerberos
        // account. DEFAULT then reaches the explicit step and uses the given name and password.
        Configuration noLocationNorKerberos = ConfigurationBuilder.newInstance(noLocation)
                .setProperty("rbac.login.kerberos.account", "").build();
        assertLogsInAs("jdoe-admin", LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.DEFAULT)
                .configuration(noLocationNorKerberos).userName("jdoe-admin").userPassword("admin-secret"));
    }

    @Test
    void failedLoginThrowsAndLeavesNoToken() {
        // A wrong password must throw from build() and must not return a service.
        assertThrows(AuthenticationException.class, () -> LoginServiceBuilder.newInstance()
                .loginPolicy(LoginPolicy.EXPLICIT).userName("jdoe").userPassword("wrong").build());
        // Requesting roles does not change this; the failure still throws.
        assertThrows(AuthenticationException.class, () -> LoginServiceBuilder.newInstance()
                .loginPolicy(LoginPolicy.EXPLICIT).userName("jdoe").userPassword("wrong").roles("OPERATOR").build());
        // Neither failed attempt may leave a token in the holder.
        assertNull(ClientTierTokenHolder.getRbaToken());
    }

    @Test
    void rolesNarrowTheTokenToThoseRoles() throws Exception {
        try (LoginService ignored = LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.EXPLICIT)
                .userName("jdoe").userPassword("jdoe-secret").roles("CCS-USER", "OPERATOR").build()) {
            // The token is expected to keep exactly the two requested roles, in the order they
            // were given.
            RbaToken token = ClientTierTokenHolder.getRbaToken();
            assertEquals("jdoe", token.getUser().getName());
            assertArrayEquals(new String[] {"CCS-USER", "OPERATOR"}, RoleUtils.getRoleNames(token.getUser().getRoles()));
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    void givenCallbackHandlerAnswersEveryLogin() throws Exception {
        // A one-element array lets the lambda see a password changed after the build; a captured
        // local variable would have to stay effectively final.
        String[] password = {"jdoe-secret"};
        // Answers name and password callbacks and ignores any other kind.
        CallbackHandler handler = callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback nameCallback) {
                    nameCallback.setName("jdoe");
                }
                else if (callback instanceof PasswordCallback passwordCallback) {
                    passwordCallback.setPassword(password[0].toCharArray());
                }
            }
        };
        try (LoginService loginService = LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.EXPLICIT)
                .callbackHandler(handler).build()) {
            assertEquals("jdoe", ClientTierTokenHolder.getRbaToken().getUser().getName());

            // Each later login asks the same handler again, so changing the password here makes
            // the next login fail.
            password[0] = "wrong";
            assertThrows(AuthenticationException.class, loginService::loginNewUser);
            // A failed loginNewUser leaves no token at all, not even the earlier one.
            assertNull(ClientTierTokenHolder.getRbaToken());
        }
    }

    @Test
    void initialLoginPolicyKeepsOnlyAPresentTokenValidForTwoRefreshPeriods() throws Exception {
        try (LoginService ignored = LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.KERBEROS).build()) {
            RbaToken present = ClientTierTokenHolder.getRbaToken();
            // The Kerberos token is far from its end, so NO_LOGIN_IF_TOKEN_PRESENT keeps that very
            // object. The built service is never closed; the after-each clear covers it.
            LoginServiceBuilder.newInstance().initialLoginPolicy(InitialLoginPolicy.NO_LOGIN_IF_TOKEN_PRESENT).build();
            assertSame(present, ClientTierTokenHolder.getRbaToken());

            // PERFORM_LOGIN logs in again with the default policy and replaces the token with the
            // console one.
            LoginServiceBuilder.newInstance().initialLoginPolicy(InitialLoginPolicy.PERFORM_LOGIN).build();
            assertEquals("console", ClientTierTokenHolder.getRbaToken().getUser().getName());
        }
        // a one-minute token ends within two default refresh periods (60 s)
        try (LoginService ignored = LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.KERBEROS)
                .tokenLifetimeMins(1).build()) {
            // So the present token does not count, and a default login replaces it with the
            // console token.
            LoginServiceBuilder.newInstance().initialLoginPolicy(InitialLoginPolicy.NO_LOGIN_IF_TOKEN_PRESENT).build();
            assertEquals("console", ClientTierTokenHolder.getRbaToken().getUser().getName());
        }
    }

    @Test
    void applicationNameLifetimeAndConfigurationReachTheToken() throws Exception {
        // The configured location account names the user that the default login gives.
        Configuration configuration = configurationWith("rbac.login.location.account", "jdoe");
        try (LoginService ignored = LoginServiceBuilder.newInstance().configuration(configuration)
                .applicationName("MyApp").tokenLifetimeMins(5).build()) {
            RbaToken token = ClientTierTokenHolder.getRbaToken();
            assertEquals("jdoe", token.getUser().getName());
            assertTrue(token.toString().contains("application=MyApp"), token.toString());
            // A five-minute lifetime: the token is expected valid 240 s ahead but not 300 s ahead,
            // so the isValid argument is read as seconds from now.
            assertTrue(token.isValid(4 * 60));
            assertFalse(token.isValid(5 * 60));
        }
    }

    @Test
    void autoRefreshRenewsATokenEndingWithinTwoPeriodsAndCloseStopsIt() throws Exception {
        // A one-minute token already ends within two refresh periods, so the refresh thread should
        // renew it at its first run. The service is not in a try block because close() is tested
        // below.
        LoginService loginService = LoginServiceBuilder.newInstance().tokenLifetimeMins(1).autoRefresh(true).build();
        RbaToken first = ClientTierTokenHolder.getRbaToken();
        // Polls for up to 15 s until the holder holds another object; a reference comparison is
        // used because a renewed token is a new object.
        long deadline = System.currentTimeMillis() + 15_000;
        while (ClientTierTokenHolder.getRbaToken() == first && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertNotSame(first, ClientTierTokenHolder.getRbaToken());
        assertNotNull(ClientTierTokenHolder.getRbaToken());

        // Closing must empty the holder and also end the refresh threads, which are found among
        // all live threads by their name prefix.
        loginService.close();
        assertNull(ClientTierTokenHolder.getRbaToken());
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("LoginServiceImpl-Thread-")));
    }

    @Test
    void reloginLogoutAndLoginNewUser() throws Exception {
        try (LoginService loginService = LoginServiceBuilder.newInstance().loginPolicy(LoginPolicy.KERBEROS).build()) {
            RbaToken first = ClientTierTokenHolder.getRbaToken();
            loginService.reloginUser();
            assertNotSame(first, ClientTierTokenHolder.getRbaToken());
            assertEquals("jdoe", ClientTierTokenHolder.getRbaToken().getUser().getName());

            loginService.logout();
            assertNull(ClientTierTokenHolder.getRbaToken());

            loginService.loginNewUser();
            assertEquals("jdoe", ClientTierTokenHolder.getRbaToken().getUser().getName());
        }
        assertNull(ClientTierTokenHolder.getRbaToken());
    }

    @Test
    void rdaClientGetsEachLoginsEncodedTokenAndNoNull() throws Exception {
        // A snapshot taken before the build, so the finally block removes only the listener that
        // build(ClientService) adds.
        Set<ClientTierRbaTokenChangeListener> listenersBefore = listeners();
        List<byte[]> received = new ArrayList<>();
        // The client is a method reference that collects every encoded token handed to it.
        try (LoginService loginService = LoginServiceBuilder.newInstance().build(received::add)) {
            loginService.reloginUser();
            // After a relogin, the newest bytes received are the encoded form of the token now
            // held.
            assertArrayEquals(ClientTierTokenHolder.getRbaToken().getEncoded(), received.get(received.size() - 1));

            int receivedBeforeLogout = received.size();
            loginService.logout();
            // Logout removes the token, but the client is handed nothing for it, not even a null.
            assertEquals(receivedBeforeLogout, received.size());
        }
        finally {
            // Without this, the listener would stay in the static holder and keep adding to this
            // test's list during later tests.
            listeners().stream().filter(listener -> !listenersBefore.contains(listener))
                    .forEach(ClientTierTokenHolder::removeRbaTokenChangeListener);
        }
    }

    @Test
    void beanFactoryCreatesALoggedInService() throws Exception {
        // Configured through setters; create() then builds and logs in just as the builder does.
        LoginServiceBuilder.BeanFactory beanFactory = new LoginServiceBuilder.BeanFactory();
        beanFactory.setApplicationName("MyApp");
        beanFactory.setLoginPolicy(LoginPolicy.EXPLICIT);
        beanFactory.setUserName("jdoe");
        beanFactory.setUserPassword("jdoe-secret");
        try (LoginService ignored = beanFactory.create()) {
            RbaToken token = ClientTierTokenHolder.getRbaToken();
            assertEquals("jdoe", token.getUser().getName());
            assertTrue(token.toString().contains("application=MyApp"), token.toString());
        }
    }

    /**
     * Builds, checks the held user name, then closes, so every call leaves the holder empty for
     * the next one.
     */
    private static void assertLogsInAs(String userName, LoginServiceBuilder builder) throws AuthenticationException {
        try (LoginService ignored = builder.build()) {
            assertEquals(userName, ClientTierTokenHolder.getRbaToken().getUser().getName());
        }
    }

    private static Configuration configurationWith(String name, String value) {
        // A configuration holding only this one property.
        return ConfigurationBuilder.newInstance().setProperty(name, value).build();
    }

    /**
     * The holder offers no look at its listeners, and build(ClientService) gives no handle on the one it adds.
     */
    @SuppressWarnings("unchecked")
    private static Set<ClientTierRbaTokenChangeListener> listeners() throws ReflectiveOperationException {
        // The name must match the holder's private field exactly, or getDeclaredField throws
        // NoSuchFieldException.
        Field field = ClientTierTokenHolder.class.getDeclaredField("rbaTokenChangeListeners");
        field.setAccessible(true);
        // field.get(null) reads the static field. The keys are copied so that later adds and
        // removes in the holder do not change the snapshot.
        return new HashSet<>(((Map<ClientTierRbaTokenChangeListener, Object>) field.get(null)).keySet());
    }
}
