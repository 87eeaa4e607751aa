package cern.rbac.common;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Stand-in for the RBAC token, which is outside code: who holds it (user, account type and roles), for which
 * application, from where, and from when until when. The stand-in sign-in (cern.rbac.client.authentication.
 * AuthenticationClient) computes each token from its request. A token that holds no user is empty.
 */
public class RbaToken {

    private final User user;
    private final Location location;
    private final String applicationName;
    private final Date startTime;
    private final Date endTime;

    public RbaToken(User user, Location location, String applicationName, Date startTime, Date endTime) {
        this.user = user;
        this.location = location;
        this.applicationName = applicationName;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public boolean isEmpty() {
        return user == null;
    }

    public User getUser() {
        return user;
    }

    public Location getLocation() {
        return location;
    }

    public Date getEndTime() {
        return endTime;
    }

    public boolean isValid() {
        return isValid(0);
    }

    /**
     * @param seconds how long from now the token must still be valid
     * @return true if the token has not ended that many seconds from now
     */
    public boolean isValid(int seconds) {
        return endTime.getTime() > System.currentTimeMillis() + seconds * 1000L;
    }

    /**
     * @return the bytes that the RDA client sends with its requests
     */
    public byte[] getEncoded() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return the same token with only the given roles
     */
    public RbaToken withRoles(Role[] roles) {
        return new RbaToken(new User(user.getName(), user.getAccountType(), roles), location, applicationName,
                startTime, endTime);
    }

    @Override
    public String toString() {
        return "RbaToken[user=" + user + ", application=" + applicationName + ", location=" + location
                + ", start=" + startTime + ", end=" + endTime + "]";
    }
}
