package cern.rbac.client.authentication;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.common.Location;
import cern.rbac.common.RbaToken;
import cern.rbac.common.RoleUtils;
import cern.rbac.common.User;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the RBAC authentication client, which is outside code. The real client asks a sign-in server that
 * this machine cannot reach; this one does that server's part itself from the accounts held in the configuration:
 * <ul>
 * <li>{@code rbac.account.NAME.password}, {@code .type} (a {@link User.AccountType}) and {@code .roles}
 * (comma separated);</li>
 * <li>{@code rbac.login.location.account} and {@code rbac.login.kerberos.account}: the accounts that a location
 * login from this machine and a Kerberos login on it give.</li>
 * </ul>
 * Each token holds all the account's roles, the application name and lifetime of the ClientConfiguration, and this
 * machine's address; it starts now.
 */
public class AuthenticationClient {

    private final ClientConfiguration configuration;

    private AuthenticationClient(ClientConfiguration configuration) {
        this.configuration = configuration;
    }

    public static AuthenticationClient create(ClientConfiguration configuration) {
        return new AuthenticationClient(configuration);
    }

    public RbaToken loginLocation() throws AuthenticationException {
        return createToken(getProperty("rbac.login.location.account"), "Location");
    }

    public RbaToken loginKerberos() throws AuthenticationException {
        return createToken(getProperty("rbac.login.kerberos.account"), "Kerberos");
    }

    public RbaToken loginExplicit(String userName, String password) throws AuthenticationException {
        String accountPassword = getProperty("rbac.account." + userName + ".password");
        if (accountPassword == null || !accountPassword.equals(password)) {
            throw new AuthenticationException("Explicit login failed: wrong user name or password for '" + userName + "'");
        }
        return createToken(userName, "Explicit");
    }

    private RbaToken createToken(String account, String loginKind) throws AuthenticationException {
        String accountType = getProperty("rbac.account." + account + ".type");
        if (accountType == null) {
            throw new AuthenticationException(loginKind + " login failed: no account '" + account + "'");
        }
        String roles = getProperty("rbac.account." + account + ".roles");
        User user = new User(account, User.AccountType.valueOf(accountType),
                RoleUtils.createRoles(roles == null || roles.isEmpty() ? new String[0] : roles.split(",")));

        long startTime = System.currentTimeMillis();
        long endTime = startTime + TimeUnit.MINUTES.toMillis(configuration.getTokenLifetimeMins());
        return new RbaToken(user, new Location(getLocalAddress()), configuration.getApplicationName(),
                new Date(startTime), new Date(endTime));
    }

    private String getProperty(String name) {
        return configuration.getConfiguration().getProperty(name);
    }

    private static InetAddress getLocalAddress() {
        try {
            return InetAddress.getLocalHost();
        }
        catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }
}
