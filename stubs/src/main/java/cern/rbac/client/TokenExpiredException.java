package cern.rbac.client;

/**
 * Stand-in for the RBAC client exception, which is outside code, telling that a token has ended.
 */
public class TokenExpiredException extends Exception {
}
