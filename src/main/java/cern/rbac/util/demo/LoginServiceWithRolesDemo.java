package cern.rbac.util.demo;

import cern.rbac.client.authentication.AuthenticationException;
import cern.rbac.common.authentication.LoginPolicy;
import cern.rbac.util.authentication.LoginService;
import cern.rbac.util.authentication.LoginServiceBuilder;
import cern.rbac.util.lookup.RbaTokenLookup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class contains an example that shows how a LoginService requesting specific roles
 * is built and used by client code.
 * </p>
 */
public class LoginServiceWithRolesDemo {
    static{
        // Set before the LOGGER field below is initialised, because static initialisers run in
        // textual order.
        System.setProperty("log4j.debug", "true");
        System.setProperty("log4j.configuration", "cern/rbac/util/demo/log4j.properties");
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginServiceWithRolesDemo.class);

    public static void main(String[] args) {
        /*
         * LoginService supports AutoCloseable therefore try-with-resources can be used.
         *
         * If login service was not created successfully close() is not invoked
         * because the instance does not exist.
         */
        try (LoginService loginService = LoginServiceBuilder.newInstance()
                .applicationName("MyApp")
                .loginPolicy(LoginPolicy.KERBEROS)
                .roles("CCS-USER", "CCDB-CONSOLE-USER")
                .build()) {

            // Same try-with-resources pattern as LoginServiceDemo, here with the KERBEROS policy
            // and two requested roles. The lookup runs only while the service is open.
            LOGGER.info("RbaToken: '{}'", RbaTokenLookup.findClientTierRbaToken());
        } catch (AuthenticationException ex) {
            LOGGER.error("Authentication failed: {}", ex.getMessage(), ex);
        }
    }
}
