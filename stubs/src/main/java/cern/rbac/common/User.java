package cern.rbac.common;

import java.util.Arrays;

/**
 * Stand-in for the user of an RBAC token, which is outside code: the account's name, type and roles.
 */
public class User {

    /**
     * PRIMARY and SECONDARY accounts are personal; SERVICE accounts are not.
     */
    public enum AccountType {
        PRIMARY,
        SECONDARY,
        SERVICE
    }

    private final String name;
    private final AccountType accountType;
    private final Role[] roles;

    public User(String name, AccountType accountType, Role[] roles) {
        this.name = name;
        this.accountType = accountType;
        this.roles = roles;
    }

    public String getName() {
        return name;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public Role[] getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        return name + " (" + accountType + ", roles " + Arrays.toString(roles) + ")";
    }
}
