package cern.rbac.common;

import java.util.Arrays;

/**
 * Stand-in for the RBAC role utilities, which are outside code: conversions between roles and their names.
 */
public final class RoleUtils {

    private RoleUtils() {
    }

    public static String[] getRoleNames(Role[] roles) {
        return Arrays.stream(roles).map(Role::getName).toArray(String[]::new);
    }

    public static Role[] createRoles(String... roleNames) {
        return Arrays.stream(roleNames).map(Role::new).toArray(Role[]::new);
    }
}
