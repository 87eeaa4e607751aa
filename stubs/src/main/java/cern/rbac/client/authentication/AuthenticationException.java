package cern.rbac.client.authentication;

/**
 * Stand-in for the RBAC exception, which is outside code, telling that a login failed.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
