package cern.rbac.util.authentication;

import cern.cmw.rda3.client.service.ClientService;
import cern.cmw.util.config.Configuration;
import cern.cmw.util.config.ConfigurationBuilder;
import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.authentication.AuthenticationException;
import cern.rbac.common.authentication.LoginPolicy;
import cern.rbac.util.holder.ClientTierTokenHolder;

import java.util.Objects;

import javax.security.auth.callback.CallbackHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for LoginService instances
 */
public class LoginServiceBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginServiceBuilder.class);

    /**
     * The refresh task treats a token as due for renewal when it expires within two periods, which
     * is 60 s at this default.
     */
    private static final int DEFAULT_REFRESH_RATE_SEC = 30;

    private Configuration configuration;
    private boolean autoRefresh = false;
    private int refreshRateSec = DEFAULT_REFRESH_RATE_SEC;
    /**
     * build() writes the name into the configuration only when it differs from "DEFAULT", so
     * setting "DEFAULT" is the same as not setting it.
     */
    private String applicationName = "DEFAULT";
    /**
     * This is 480 minutes. As with the name, an explicit 480 leaves the configured lifetime
     * unchanged.
     */
    private int tokenLifetimeMins = 8 * 60; // 8 hours

    private String userName = null;
    private String userPassword = null;

    private LoginPolicy loginPolicy = LoginPolicy.LOCATION;
    private InitialLoginPolicy initialLoginPolicy = InitialLoginPolicy.PERFORM_LOGIN;
    private CallbackHandler callbackHandler = null;
    /**
     * An empty array with no callback handler means login runs without role selection.
     */
    private String[] roles = {};

    /**
     * Instances come from newInstance() or BeanFactory.
     */
    private LoginServiceBuilder() {
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public int getRefreshRateSec() {
        return refreshRateSec;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public int getTokenLifetimeMins() {
        return tokenLifetimeMins;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public LoginPolicy getLoginPolicy() {
        return loginPolicy;
    }

    public InitialLoginPolicy getInitialLoginPolicy() {
        return initialLoginPolicy;
    }

    /**
     * @deprecated this field will be removed
     */
    @Deprecated
    public CallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

    public String[] getRoles() {
        return roles;
    }

    public LoginServiceBuilder configuration(Configuration configuration) {
        this.configuration = configuration;
        return this;
    }

    public LoginServiceBuilder autoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
        return this;
    }

    public LoginServiceBuilder refreshRateSec(int refreshRateSec) {
        this.refreshRateSec = refreshRateSec;
        return this;
    }

    public LoginServiceBuilder applicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    public LoginServiceBuilder tokenLifetimeMins(int tokenLifetimeMins) {
        this.tokenLifetimeMins = tokenLifetimeMins;
        return this;
    }

    public LoginServiceBuilder userName(String userName) {
        this.userName = userName;
        return this;
    }

    public LoginServiceBuilder userPassword(String userPassword) {
        this.userPassword = userPassword;
        return this;
    }

    public LoginServiceBuilder loginPolicy(LoginPolicy loginPolicy) {
        this.loginPolicy = loginPolicy;
        return this;
    }

    public LoginServiceBuilder initialLoginPolicy(InitialLoginPolicy initialLoginPolicy) {
        this.initialLoginPolicy = initialLoginPolicy;
        return this;
    }

    /**
     * Optional, use only when role selection is required.
     *
     * @param callbackHandler callback handler to be used for role selection
     * @return the same instance of {@link LoginServiceBuilder}
     * @deprecated this method will be removed
     */
    @Deprecated
    public LoginServiceBuilder callbackHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
        return this;
    }

    /**
     * @param role the list of roles to check in DefaultCallbackHandler, cannot be null
     * @return the same instance of {@link LoginServiceBuilder}
     */
    public LoginServiceBuilder roles(String... role) {
        // The array is stored as given, not copied, so later changes by the caller reach the
        // service.
        this.roles = Objects.requireNonNull(role);
        return this;
    }

    public static LoginServiceBuilder newInstance() {
        return new LoginServiceBuilder();
    }

    /**
     * Builds a LoginService instance and if auto refresh is enabled, it schedules the token refresh process.
     * The configuration look-up can be short-circuited by providing a Configuration via configuration(...).
     * In that case the configuration look-up is skipped, which can be important if the default location is not on
     * the classpath or some non-standard location is used.
     *
     * @return an instance of LoginService
     * @throws AuthenticationException
     */
    public LoginService build() throws AuthenticationException {
        // use the passed configuration if there (from the builder or overriding values over the default read from the
        // default location
        ConfigurationBuilder builder;
        // A supplied Configuration is the base. Without one, values are read from the default
        // location.
        if (null != configuration) {
            builder = ConfigurationBuilder.newInstance(configuration);
        }
        else {
            builder = ConfigurationBuilder.newInstance();
        }

        if (!"DEFAULT".equals(applicationName)) {
            builder.setProperty("rbac.application.name", applicationName);
        }
        if (8 * 60 != tokenLifetimeMins) {
            builder.setProperty("rbac.token.lifetime.mins", Integer.toString(tokenLifetimeMins));
        }
        // The builder's own values override the configuration only in the two cases above.
        ClientConfiguration clientConfig = ClientConfiguration.create(builder.build());

        // The constructor performs the initial login, so a failed login throws here and no service
        // is returned.
        return new LoginServiceImpl(clientConfig, this);
    }

    /**
     * Builds the same as build().
     * Also requires a ClientService, register the ClientSecurityToken change listener to update RBAC token
     * in the external RDA ClientService.
     *
     * @return an instance of LoginService
     * @throws AuthenticationException
     */
    public LoginService build(ClientService rdaClient) throws AuthenticationException {

        // The service is built first, so a failed login registers no listener.
        LoginService loginService = build();

        // The listener is added to the global holder on every call. Null tokens are skipped, so
        // clearing the holder does not reach the RDA client.
        ClientTierTokenHolder.addRbaTokenChangeListener(token -> {
            if (token == null) {
                LOGGER.debug("Obtained null RBAC token.");
                return;
            }

            LOGGER.debug("About to set new RBAC token in RDA ClientService: {}", token);
            rdaClient.setAuthenticationToken(token.getEncoded());
        });

        return loginService;
    }

    /**
     * Setter-style factory for bean containers. It exposes only some options; the rest keep the
     * builder defaults. Each create() builds a new service and logs in.
     */
    public static class BeanFactory {
        private final LoginServiceBuilder builder;

        public BeanFactory() {
            this.builder = new LoginServiceBuilder();
        }

        public void setApplicationName(String applicationName) {
            this.builder.applicationName(applicationName);
        }

        public void setLoginPolicy(LoginPolicy loginPolicy) {
            this.builder.loginPolicy(loginPolicy);
        }

        public void setUserName(String userName) {
            this.builder.userName(userName);
        }

        public void setUserPassword(String userPassword) {
            this.builder.userPassword(userPassword);
        }

        public void setAutoRefresh(boolean autoRefresh) {
            this.builder.autoRefresh(autoRefresh);
        }

        public void setRefreshRateSec(int refreshRateSec) {
            this.builder.refreshRateSec(refreshRateSec);
        }

        public LoginService create() throws AuthenticationException {
            return this.builder.build();
        }
    }
}
