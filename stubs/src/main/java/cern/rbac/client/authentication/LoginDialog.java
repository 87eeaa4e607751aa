package cern.rbac.client.authentication;

import cern.cmw.util.config.ConfigurationBuilder;
import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.impl.authentication.RbaLoginContext;
import cern.rbac.common.authentication.LoginPolicy;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * Stand-in for the RBAC login dialog, which is outside code. The real one is a window; this one prints its title and
 * prompts to standard output and reads the user name and the password from standard input, a line each, where the
 * policy needs them. It logs in through RbaLoginContext with the default configuration.
 */
public class LoginDialog {

    private final String title;
    private RbaSubject rbaSubject;

    /**
     * @param parent the component the real dialog is shown over; unused here
     */
    public LoginDialog(Component parent, String title) {
        this.title = title;
    }

    public void login(LoginPolicy loginPolicy) throws LoginException {
        RbaLoginContext loginContext = new RbaLoginContext(
                ClientConfiguration.create(ConfigurationBuilder.newInstance().build()), loginPolicy, this::readCredentials);
        loginContext.login();
        rbaSubject = loginContext.getRbaSubject();
    }

    public void logout() throws LoginException {
        rbaSubject = null;
    }

    public RbaSubject getRbaSubject() {
        return rbaSubject;
    }

    private void readCredentials(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback nameCallback) {
                System.out.print(title + " - " + nameCallback.getPrompt());
                nameCallback.setName(readLine());
            }
            else if (callback instanceof PasswordCallback passwordCallback) {
                System.out.print(title + " - " + passwordCallback.getPrompt());
                passwordCallback.setPassword(readLine().toCharArray());
            }
            else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    /**
     * Reads one line byte by byte, so that what follows it stays in standard input for the next read.
     */
    private static String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = System.in.read(); b != -1 && b != '\n'; b = System.in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
