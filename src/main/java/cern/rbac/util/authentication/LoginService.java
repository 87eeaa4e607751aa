package cern.rbac.util.authentication;

import cern.rbac.client.authentication.AuthenticationException;

/**
 * LoginService interface: performs login at startup and automatically attempts to refresh the token in configurable
 * time period (check every 30 sec by default).
 * You can start off using the overload build() method with no arguments, the config is read from the default location,
 * otherwise the configuration look-up is short-circuited with the argument override.
 * You can then call any of the duplicate login calls or logout method. In addition you can .close() the object to stop
 * performing auto-refresh of tokens.
 */
public interface LoginService extends AutoCloseable {

    /**
     * Both login methods report a failed login by throwing AuthenticationException.
     */
    void loginNewUser() throws AuthenticationException;

    void reloginUser() throws AuthenticationException;

    void logout();

    /**
     * This narrows AutoCloseable.close() so it throws no checked exception.
     */
    @Override
    void close();
}
