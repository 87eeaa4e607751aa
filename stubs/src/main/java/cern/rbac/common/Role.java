package cern.rbac.common;

/**
 * Stand-in for an RBAC role, which is outside code: a named role.
 */
public class Role {

    private final String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
