package cern.rbac.client.authentication;

import cern.rbac.common.RbaToken;

/**
 * Stand-in for the RBAC subject of a login, which is outside code: it holds the token that the login gave.
 */
public class RbaSubject {

    private final RbaToken appToken;

    public RbaSubject(RbaToken appToken) {
        this.appToken = appToken;
    }

    public RbaToken getAppToken() {
        return appToken;
    }
}
