package cern.rbac.util;

import cern.rbac.common.RbaToken;
import cern.rbac.common.RoleUtils;
import cern.rbac.util.lookup.RbaTokenLookup;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for easy access to RBAC token information.
 */
public final class RbaUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(RbaUtils.class);

    private RbaUtils() {
    }

    /**
     * Gets the name of the user currently logged-in in the JVM.
     *
     * @return the user name or null if the user is not logged-in
     */
    public static String getUserName() {
        RbaToken token = RbaTokenLookup.findRbaToken();
        // An empty token counts as not logged in, so null is returned before the user is read.
        return (token != null && !token.isEmpty()) ? token.getUser().getName() : null;
    }

    /**
     * Convenience method for getting the client's host name (DNS) from its RBAC token.
     *
     * @return the host name (DNS) of the client or null if the user is not logged in
     */
    public static String getHostName() {
        RbaToken token = RbaTokenLookup.findRbaToken();
        return (token != null && !token.isEmpty()) ? token.getLocation().getAddress().getHostName() : null;
    }

    /**
     * Gets whether the specified role is within the roles assigned to the user.
     *
     * @param role the role to be tested
     * @return true if the specified role is within the roles assigned to the user
     */
    public static boolean hasUserRole(String role) {
        // When no user is logged in the role list is empty, so this returns false for every role.
        List<String> userRoles = Arrays.asList(getUserRoles());
        return userRoles.contains(role);
    }

    private static String[] getUserRoles() {
        RbaToken token = RbaTokenLookup.findRbaToken();
        // An empty array instead of null lets callers wrap the result without a null check.
        String[] roles = (token != null && !token.isEmpty()) ? RoleUtils.getRoleNames(token.getUser().getRoles()) : new String[0];
        LOGGER.debug("User token [{}], user roles from token: {}", token, Arrays.toString(roles));
        return roles;
    }

    /**
     * Util method checking whether the given RbaToken is a personal (primary or secondary) account.
     *
     * @param token the RBAC token to test
     * @return true if the token relates to a PERSONAL account.
     */
    public static boolean isPersonalToken(RbaToken token) {
        if (token == null || token.isEmpty()) {
            return false;
        }

        // Only PRIMARY and SECONDARY count as personal; every other account type returns false.
        switch (token.getUser().getAccountType()) {
            case PRIMARY:
            case SECONDARY:
                return true;
            default:
                return false;
        }
    }
}
