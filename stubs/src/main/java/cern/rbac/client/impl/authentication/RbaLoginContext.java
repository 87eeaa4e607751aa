package cern.rbac.client.impl.authentication;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.authentication.AuthenticationClient;
import cern.rbac.client.authentication.AuthenticationException;
import cern.rbac.client.authentication.RbaSubject;
import cern.rbac.common.RbaToken;
import cern.rbac.common.RoleUtils;
import cern.rbac.common.authentication.LoginPolicy;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * Stand-in for the RBAC login context, which is outside code. It logs in by the policy through the stand-in
 * AuthenticationClient, asking the handler for the name and password where the policy needs them. It then offers
 * the account's roles to the handler as a ChoiceCallback and keeps the selected ones; a handler that cannot answer
 * that keeps all of them.
 */
public class RbaLoginContext {

    private final ClientConfiguration configuration;
    private final LoginPolicy loginPolicy;
    private final CallbackHandler callbackHandler;
    private RbaSubject rbaSubject;

    public RbaLoginContext(ClientConfiguration configuration, LoginPolicy loginPolicy, CallbackHandler callbackHandler) {
        this.configuration = configuration;
        this.loginPolicy = loginPolicy;
        this.callbackHandler = callbackHandler;
    }

    public void login() throws LoginException {
        try {
            RbaToken token = login(AuthenticationClient.create(configuration), loginPolicy);
            rbaSubject = new RbaSubject(selectRoles(token));
        }
        catch (AuthenticationException | IOException | UnsupportedCallbackException e) {
            throw (LoginException) new LoginException(e.getMessage()).initCause(e);
        }
    }

    public RbaSubject getRbaSubject() {
        return rbaSubject;
    }

    private RbaToken login(AuthenticationClient client, LoginPolicy policy)
            throws AuthenticationException, IOException, UnsupportedCallbackException {
        switch (policy) {
            case LOCATION:
                return client.loginLocation();
            case KERBEROS:
                return client.loginKerberos();
            case EXPLICIT:
                NameCallback nameCallback = new NameCallback("User name: ");
                PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
                callbackHandler.handle(new Callback[] {nameCallback, passwordCallback});
                char[] password = passwordCallback.getPassword();
                return client.loginExplicit(nameCallback.getName(), password != null ? new String(password) : null);
            default:
                for (LoginPolicy withoutPassword : new LoginPolicy[] {LoginPolicy.LOCATION, LoginPolicy.KERBEROS}) {
                    try {
                        return login(client, withoutPassword);
                    }
                    catch (AuthenticationException e) {
                        // try the next policy
                    }
                }
                return login(client, LoginPolicy.EXPLICIT);
        }
    }

    private RbaToken selectRoles(RbaToken token) throws IOException {
        String[] roleNames = RoleUtils.getRoleNames(token.getUser().getRoles());
        if (roleNames.length == 0) {
            return token;
        }
        ChoiceCallback roleCallback = new ChoiceCallback("Roles: ", roleNames, 0, true);
        try {
            callbackHandler.handle(new Callback[] {roleCallback});
        }
        catch (UnsupportedCallbackException e) {
            return token;
        }
        int[] selected = roleCallback.getSelectedIndexes();
        if (selected == null) {
            return token;
        }
        return token.withRoles(RoleUtils.createRoles(Arrays.stream(selected).mapToObj(index -> roleNames[index])
                .toArray(String[]::new)));
    }
}
