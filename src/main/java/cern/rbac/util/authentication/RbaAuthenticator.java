package cern.rbac.util.authentication;

import cern.rbac.client.authentication.AuthenticationException;
import cern.rbac.client.authentication.LoginDialog;
import cern.rbac.common.RbaToken;
import cern.rbac.common.authentication.LoginPolicy;
import cern.rbac.util.RbaUtils;
import cern.rbac.util.holder.ClientTierTokenHolder;
import cern.rbac.util.lookup.RbaTokenLookup;

import javax.security.auth.login.LoginException;

/**
 * Util class to perform RBAC based authentication.
 * It installs the RBAC token to the ClientTierTokenHolder, from where it can be accessed via the RbaTokenLookup.
 */
public class RbaAuthenticator {

    private RbaAuthenticator() {
    }

    public static void login(LoginPolicy loginPolicy) throws AuthenticationException {

        // The dialog has no parent component.
        LoginDialog loginDialog = new LoginDialog(null, "RbaAuthenticator");

        try {
            loginDialog.login(loginPolicy);
        }
        catch (LoginException e) {
            throw new AuthenticationException(e);
        }

        // store the token in the ClientTierTokenHolder
        ClientTierTokenHolder.setRbaToken(loginDialog.getRbaSubject().getAppToken());
    }

    /**
     * @return the found RBAC token (personal)
     */
    public static RbaToken loginExplicitIfPersonalTokenNotPresent() throws AuthenticationException {

        // An existing valid personal token is returned without showing the dialog.
        RbaToken token = RbaTokenLookup.findRbaToken();
        if (token != null && !token.isEmpty() && token.isValid() && RbaUtils.isPersonalToken(token)) {
            return token;
        }

        LoginDialog loginDialog = new LoginDialog(null, "Please authentication with your PERSONAL account");

        try {
            loginDialog.login(LoginPolicy.EXPLICIT);
        }
        catch (LoginException e) {
            throw new AuthenticationException(e);
        }

        token = loginDialog.getRbaSubject().getAppToken();

        // if PERSONAL use it
        if (RbaUtils.isPersonalToken(token)) {
            return token;
        }

        // Name and type are read before logout so the error message can still report them.
        String accountName = token.getUser().getName();
        String accountType = token.getUser().getAccountType().toString().toUpperCase();
        try {
            // A non-personal session is logged out before throwing, so it is not left active.
            loginDialog.logout();
        }
        catch (LoginException e) {
            throw new AuthenticationException(e);
        }
        throw new AuthenticationException("'" + accountName + "' is not a PERSONAL account. It is of type " + accountType);
    }
}
