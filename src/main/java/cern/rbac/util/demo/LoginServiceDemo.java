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
 * This class contains a set of examples that show how a LoginService is used by client code.
 * To build login service either the builder or the builder's bean factory can be used. See methods below.
 * </p>
 */
public class LoginServiceDemo {
    static{
        // Static initialisers run in textual order, so these properties are set before LOGGER
        // below makes the first LoggerFactory call.
        System.setProperty("log4j.debug", "true");
        System.setProperty("log4j.configuration", "cern/rbac/util/demo/log4j.properties");
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginServiceDemo.class);

    public static void main(String[] args) {
        // The two demos run one after the other, so the second service is built only after the
        // first one has been closed.
        newLoginServiceWithBuilder();

        newLoginServiceWithBeanFactory();
    }

    /**
     * <p>
     * This method shows how to build new login service with LoginServiceBuilder.
     * </p>
     */
    private static void newLoginServiceWithBuilder() {
        /*
         * LoginService supports AutoCloseable therefore try-with-resources can be used.
         *
         * If login service was not created successfully close() is not invoked
         * because the instance does not exist.
         */
        try (LoginService loginService = LoginServiceBuilder.newInstance()
                .applicationName("MyApp")
                .loginPolicy(LoginPolicy.LOCATION)
                .build()) {

            /*
             * While the login service is open, the client tier rbaToken can be looked up via RbaTokenLookup.
             */
            LOGGER.info("RbaToken: '{}'", RbaTokenLookup.findClientTierRbaToken());
        } catch (AuthenticationException ex) {
            // A Throwable passed as the last argument, beyond the one placeholder, is logged by
            // SLF4J as the exception with its stack trace.
            LOGGER.error("Authentication failed: {}", ex.getMessage(), ex);
        }
    }

    /**
     * <p>
     * This method shows how to build new login service with LoginServiceBuilder.BeanFactory as an
     * alternative to Builder.
     * </p>
     *
     * <pre>
     * {@code
     * <bean
     *          class="cern.rbac.util.authentication.LoginServiceBuilder.BeanFactory"
     *          factory-method="create"
     *          destroy-method="close">
     *      <property name="applicationName" value="MyApp" />
     *      <property name="loginPolicy" value="LOCATION" />
     * </bean>
     * }
     * </pre>
     */
    private static void newLoginServiceWithBeanFactory() {
        // These setters mirror the bean properties in the XML above: create() is the factory
        // method and close() the destroy method.
        LoginServiceBuilder.BeanFactory loginServiceBuilderBeanFactory = new LoginServiceBuilder.BeanFactory();
        loginServiceBuilderBeanFactory.setApplicationName("MyApp");
        loginServiceBuilderBeanFactory.setLoginPolicy(LoginPolicy.LOCATION);

        /*
         * The remarks in newLoginServiceWithBuilder() apply here as well.
         */
        try (LoginService loginService = loginServiceBuilderBeanFactory.create()) {
            // The lookup sits inside the try block, so it runs only while the service is open.
            LOGGER.info("RbaToken: '{}'", RbaTokenLookup.findClientTierRbaToken());
        } catch (AuthenticationException ex) {
            LOGGER.error("Authentication failed: {}", ex.getMessage(), ex);
        }
    }
}
