package cern.rbac.util.authentication;

/**
 * Possible initial login policies.
 */
public enum InitialLoginPolicy {
    /**
     * Login with the provided credentials.
     */
    PERFORM_LOGIN,

    /**
     * Do not perform the login if the current client tier token is present and still valid.
     */
    NO_LOGIN_IF_TOKEN_PRESENT
}
