package cern.rbac.common;

import java.net.InetAddress;

/**
 * Stand-in for the location of an RBAC token, which is outside code: the address of the machine that logged in.
 */
public class Location {

    private final InetAddress address;

    public Location(InetAddress address) {
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return address.getHostName();
    }
}
