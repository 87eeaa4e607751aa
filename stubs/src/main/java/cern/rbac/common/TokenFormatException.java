package cern.rbac.common;

/**
 * Stand-in for the RBAC exception, which is outside code, telling that a token is not well formed.
 */
public class TokenFormatException extends Exception {

    public TokenFormatException(String message) {
        super(message);
    }
}
