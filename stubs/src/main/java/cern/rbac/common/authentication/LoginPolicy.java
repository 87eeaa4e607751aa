package cern.rbac.common.authentication;

/**
 * Stand-in for the RBAC login policies, which are outside code. DEFAULT tries LOCATION, then KERBEROS, then
 * EXPLICIT (user name and password).
 */
public enum LoginPolicy {
    KERBEROS,
    LOCATION,
    EXPLICIT,
    DEFAULT
}
