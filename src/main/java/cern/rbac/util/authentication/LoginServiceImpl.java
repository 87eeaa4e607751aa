package cern.rbac.util.authentication;

import cern.accsoft.commons.util.concurrent.DefaultThreadFactory;
import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.authentication.AuthenticationClient;
import cern.rbac.client.authentication.AuthenticationException;
import cern.rbac.client.impl.DefaultCallbackHandler;
import cern.rbac.client.impl.authentication.RbaLoginContext;
import cern.rbac.common.RbaToken;
import cern.rbac.common.Role;
import cern.rbac.common.RoleUtils;
import cern.rbac.common.authentication.LoginPolicy;
import cern.rbac.util.holder.ClientTierTokenHolder;
import cern.rbac.util.lookup.RbaTokenLookup;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LoginService implementation: performs login at startup and automatically attempts to refresh the token in configurable
 * time period (check every 30 sec by default).
 */
final class LoginServiceImpl implements LoginService, Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginServiceImpl.class);

    /**
     * The first check runs 10 s after start and then every refreshRateSec.
     */
    private static final int DELAY_BEFORE_START_SEC = 10;

    /**
     * Time we wait for running refresh tasks before we take dynamic actions (log, interrupt, ...)
     */
    private static final int TIMEOUT_FOR_EXECUTOR_SHUTDOWN_SEC = 2;

    private final ClientConfiguration configuration;
    private final boolean autoRefresh;
    private final int refreshRateSec;

    /**
     * Instance that performs Rba Authentication
     */
    private AuthenticationClient authenticationClient;
    private final String userName;
    private final String userPassword;
    private final LoginPolicy loginPolicy;
    private final InitialLoginPolicy initialLoginPolicy;
    /**
     * Not final: when roles are set, a role handler is created on the first login and reused
     * afterwards.
     */
    private CallbackHandler callbackHandler;
    private final String[] roles;

    private ScheduledThreadPoolExecutor executor;
    private ScheduledFuture<?> refreshTaskFuture;

    /**
     * Guards executor and refreshTaskFuture in start/stop. It is a separate monitor from the one
     * run() and the login methods hold, so close() need not wait for that monitor.
     */
    private final Object refreshTaskFutureLock = new Object();

    /**
     * Constructor. Performs the initial login and start the tasks if autoRefresh is enabled.
     *
     * @param configuration configuration file
     * @param loginServiceBuilder builder that gives all information to log-in
     * @throws AuthenticationException when initial login failed (i.e. invalid credentials, ...)
     */
    LoginServiceImpl(ClientConfiguration configuration, LoginServiceBuilder loginServiceBuilder) throws AuthenticationException {

        this.configuration = configuration;
        this.autoRefresh = loginServiceBuilder.isAutoRefresh();
        this.refreshRateSec = loginServiceBuilder.getRefreshRateSec();
        this.authenticationClient = AuthenticationClient.create(configuration);
        this.userName = loginServiceBuilder.getUserName();
        this.userPassword = loginServiceBuilder.getUserPassword();

        this.loginPolicy = loginServiceBuilder.getLoginPolicy();
        this.initialLoginPolicy = loginServiceBuilder.getInitialLoginPolicy();
        this.callbackHandler = loginServiceBuilder.getCallbackHandler();
        this.roles = loginServiceBuilder.getRoles();

        // A failed initial login throws from the constructor, so no refresh is ever scheduled.
        loginAndStart();
    }

    /**
     * Synchronized with the public login methods so a scheduled refresh and a manual login never
     * overlap.
     */
    @Override
    public synchronized void run() {

        RbaToken token = RbaTokenLookup.findClientTierRbaToken();
        if (token != null) {
            LOGGER.debug("Rba token found as [{}], valid until: {}", token.getUser(), token.getEndTime());
            LOGGER.debug("Rba token details: [{}]", token);
        }
        else {
            LOGGER.debug("No client Rba token found");
        }

        int validityPeriod = getTokenValidityPeriod();
        // A missing token, or one that does not stay valid for two refresh periods, is renewed. At
        // 30 s that window is 60 s.
        boolean isValid = token != null && token.isValid(validityPeriod);
        if (isValid) {
            LOGGER.debug("Token still valid within {} secs.", validityPeriod);
        }
        else {
            LOGGER.debug("Token invalid within {} secs. Re-login in RBAC ...", validityPeriod);
            // Every exception is caught: one escaping a scheduleAtFixedRate task would suppress
            // all later refreshes.
            try {
                reloginUser();
            }
            catch (AuthenticationException le) {
                LOGGER.error("Failed to automatically refresh Rba token: " + le.getMessage(), le);
            }
            catch (Exception ex) {
                LOGGER.error("Failed to automatically refresh Rba token: unexpected exception --> " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Forces a new login with the default user/credentials and the RDA clients tokens.
     *
     * @throws AuthenticationException
     */
    @Override
    public synchronized void loginNewUser() throws AuthenticationException {
        // The holder is cleared first, so if the new login fails no token remains.
        logout();
        login();
    }

    /**
     * Forces a re-login for the same user (no credentials required) and updates the RDA clients tokens.
     *
     * @throws AuthenticationException
     */
    @Override
    public synchronized void reloginUser() throws AuthenticationException {
        // This uses the same stored policy, credentials and roles as every other login.
        login();
    }

    /**
     * Performs a logout.
     */
    @Override
    public synchronized void logout() {
        ClientTierTokenHolder.setRbaToken(null);
    }

    private void login() throws AuthenticationException {
        RbaToken token = getRbaToken();
        // The result is stored even when null, which replaces any previous token.
        ClientTierTokenHolder.setRbaToken(token);
        if (token != null) {
            LOGGER.debug("Rba token successfully acquired as [{}] valid until: {}", token.getUser().getName(),
                    token.getEndTime());
            LOGGER.debug("User roles: {}", Arrays.toString(token.getUser().getRoles()));
        }
        else {
            LOGGER.error("Token was not acquired or not found !?");
        }
    }

    private RbaToken getRbaToken() throws AuthenticationException {
        // With no handler and a null or empty roles array, the login uses the policy directly.
        if (callbackHandler == null && (roles == null || roles.length == 0)) {
            return loginWithoutRoles();
        }

        if (callbackHandler == null) {
            // The created handler is kept in the field and reused by later logins.
            callbackHandler = createCallbackHandlerForRoles();
        }

        return loginUsingCallbackHandler();
    }

    /**
     * @return the obtained token
     * @throws AuthenticationException when there was a problem with login, i.e. invalid credentials, inability to choose
     *                                 appropriate account from many of the same level of access, ...
     */
    private RbaToken loginWithoutRoles() throws AuthenticationException {

        switch (loginPolicy) {

            case KERBEROS:
                return authenticationClient.loginKerberos();

            case LOCATION:
                return authenticationClient.loginLocation();

            case EXPLICIT:
                return authenticationClient.loginExplicit(userName, userPassword);

            // The order is location, then Kerberos, then explicit. Only the explicit attempt's
            // exception reaches the caller; earlier failures are logged at debug.
            case DEFAULT:
                // try to login using location-based
                try {
                    return authenticationClient.loginLocation();
                }
                catch (AuthenticationException e) {
                    LOGGER.debug("Location login failed in DEFAULT loginPolicy", e);
                }

                // if that did not work, try to login using Kerberos
                try {
                    return authenticationClient.loginKerberos();
                }
                catch (AuthenticationException e) {
                    LOGGER.debug("Kerberos login failed in DEFAULT loginPolicy", e);
                }

                // if none of the above methods worked, we try username/password if available
                return authenticationClient.loginExplicit(userName, userPassword);

            default:
                throw new UnsupportedOperationException("Unsupported login policy " + loginPolicy);
        }
    }

    private DefaultCallbackHandler createCallbackHandlerForRoles() {
        return new DefaultCallbackHandler(configuration.getApplicationName(), userName,
                userPassword != null ? userPassword.toCharArray() : null) {
            @Override
            protected Role[] getSelectedRoles(Role[] availableRoles, Role[] selectedRoles, Date sessionStart) {
                // The offered and previously selected roles are ignored; the configured roles are
                // always returned.
                return RoleUtils.createRoles(LoginServiceImpl.this.roles);
            }

            @Override
            public boolean isRolePickerEnabled() {
                return true;
            }
        };
    }

    private RbaToken loginUsingCallbackHandler() throws AuthenticationException {
        try {
            RbaLoginContext rbaLoginContext =
                    new RbaLoginContext(configuration, this.loginPolicy, this.callbackHandler);
            rbaLoginContext.login();
            return rbaLoginContext.getRbaSubject().getAppToken();
        }
        catch (LoginException e) {
            // LoginException is wrapped so callers see a single exception type.
            throw new AuthenticationException(e);
        }
    }

    /**
     * Performs the initial login depending on the given policy.
     * Possibility to skip the login call if the client tier RBAC token is present and still valid.
     *
     * @throws AuthenticationException when login failed
     */
    private void performInitialLogin() throws AuthenticationException {

        RbaToken initialToken = RbaTokenLookup.findClientTierRbaToken();
        if (initialToken != null) {
            LOGGER.debug("InitialLogin: Client token for [{}] already exists. Valid until: {}", initialToken.getUser().getName(),
                    initialToken.getEndTime());
            // The login is skipped only when the token is valid and the policy is
            // NO_LOGIN_IF_TOKEN_PRESENT. PERFORM_LOGIN always logs in again.
            if (initialToken.isValid(getTokenValidityPeriod()) && initialLoginPolicy == InitialLoginPolicy.NO_LOGIN_IF_TOKEN_PRESENT) {
                LOGGER.debug("InitialLogin: Client token still valid --> skipping initial login.");
                return;
            }
            LOGGER.debug("InitialLogin: Client token not valid or InitialLoginPolicy.PERFORM_LOGIN --> perform initial login.");
        }
        else {
            LOGGER.debug("InitialLogin: Client token not found --> perform initial login.");
        }

        login();
    }

    private int getTokenValidityPeriod() {
        // a token must remain valid for at least two refresh periods
        return 2 * refreshRateSec;
    }

    private void start() {
        synchronized (refreshTaskFutureLock) {
            // start scheduled executor
            if (autoRefresh && refreshTaskFuture == null) {
                this.startExecutorService();
                this.refreshTaskFuture =
                        executor.scheduleAtFixedRate(this, DELAY_BEFORE_START_SEC, refreshRateSec, TimeUnit.SECONDS);
                LOGGER.debug("Next token check in {} seconds ...", refreshRateSec);
            }
        }
    }

    private void startExecutorService() {

        if (executor == null) {
            // A single thread runs refreshes one at a time.
            executor = new ScheduledThreadPoolExecutor(1, new DefaultThreadFactory("LoginServiceImpl-Thread-", true));
        }
    }

    private void stop() {

        synchronized (refreshTaskFutureLock) {
            if (refreshTaskFuture != null) {
                // cancel(false) lets a running refresh finish. Shutdown then waits up to 2 s
                // before shutdownNow interrupts it.
                refreshTaskFuture.cancel(false);
                refreshTaskFuture = null;
            }

            this.stopExecutorService();
            // Reset so a later start() would create a fresh executor.
            executor = null;
        }
    }

    private void stopExecutorService() {

        if (executor == null) {
            return;
        }

        // Disable new tasks from being submitted
        executor.shutdown();

        this.waitForRunningTasksToFinish();

        this.stopRunningTasksAndShutdownScheduler();
    }

    private void waitForRunningTasksToFinish() {
        try {
            // Wait a while for existing tasks to terminate
            if (executor.awaitTermination(TIMEOUT_FOR_EXECUTOR_SHUTDOWN_SEC, TimeUnit.SECONDS)) {
                LOGGER.info("Executor's tasks terminated before '{}' seconds deadline", TIMEOUT_FOR_EXECUTOR_SHUTDOWN_SEC);
            }
            else {
                LOGGER.info("Executor's tasks have not terminated before '{}' seconds deadline", TIMEOUT_FOR_EXECUTOR_SHUTDOWN_SEC);
            }
        }
        catch (InterruptedException exc) {
            LOGGER.info("Executor was interrupted while awaiting tasks termination: {}", exc.getMessage(), exc);
        }
    }

    private void stopRunningTasksAndShutdownScheduler() {
        // Cancel currently executing tasks
        List<Runnable> interruptedTasks = executor.shutdownNow();
        if (!interruptedTasks.isEmpty()) {
            for (Runnable task : interruptedTasks) {
                LOGGER.info("Interrupted task: '{}'", task);
            }
        }
    }

    private void loginAndStart() throws AuthenticationException {
        performInitialLogin();
        start();
    }

    @Override
    public void close() {
        // Stopping first ensures no further refresh is scheduled after logout clears the token.
        stop();
        logout();
    }
}
