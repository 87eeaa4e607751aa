package cern.rbac.util.holder;

import cern.rbac.common.RbaToken;

/**
 * <code>MiddleTierRbaTokenHolder</code> basically allows putting the RbaToken in the thread local so that
 * other client code doesn't have to pass the RbaToken in all method calls.
 * <p>
 * This class is intended for Middle-Tier applications.
 * <p>
 * The RbaToken is stored in {@link InheritableThreadLocal} so that thread that spawns another thread will pass the reference to
 * its RbaToken to the new thread. <strong>You should be aware</strong> that this behavior may not be what you want. For instance if
 * you set new RbaToken in one thread, it will not affect spawned threads since spawned threads still have a reference to the old RbaToken.
 */
public class MiddleTierRbaTokenHolder {

    /**
     * A new thread copies the parent's value when it is created. Later set or clear calls on
     * either thread do not affect the other.
     */
    private static InheritableThreadLocal<RbaToken> rbaTokenTL = new InheritableThreadLocal<RbaToken>();

    /**
     * Returns the RbaToken that is set to the thread local.
     */
    public static RbaToken get() {
        return rbaTokenTL.get();
    }

    /**
     * Sets the RbaToken that will become available in the thread local.
     */
    public static void set(RbaToken token) {
        rbaTokenTL.set(token);
    }

    /**
     * Removes the RbaToken from the thread local.
     */
    public static void clear() {
        // After this, get() returns null on this thread only. Threads created earlier keep their
        // copied token.
        rbaTokenTL.set(null);
    }
}
