package cern.rbac.util.holder;

import cern.rbac.client.TokenExpiredException;
import cern.rbac.common.RbaToken;
import cern.rbac.common.TokenFormatException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is to be used by the 2-Tier clients to hold the RbaToken. The token is stored in a static field,
 * so it is shared by all threads.
 *
 * Apart from holding the RbaToken object, it also notifies the registered listeners when the token changes.
 */
public class ClientTierTokenHolder {

    private static final Logger log = LoggerFactory.getLogger(ClientTierTokenHolder.class);

    // hold the current RbaToken here.
    private static RbaToken rbaToken = null;

    // for use in maps where only keys matter.
    private final static Object PRESENT = new Object();

    // to keep track of listeners that registered to be notified when new RbaToken is set.
    private static Map<ClientTierRbaTokenChangeListener, Object> rbaTokenChangeListeners = new ConcurrentHashMap<>();

    /**
     * returns the current RbaToken
     */
    public static synchronized RbaToken getRbaToken() {
        // Synchronised on the class, matching the write in setRbaToken.
        return rbaToken;
    }

    /**
     * sets the RbaToken. This call will also generate <code>rbaTokenChanged</code> for all listeners.
     * <p>
     * Note that this method will first notify all listeners about the RbaToken change and then actually change
     * the RbaToken. The listeners receive the new RbaToken as the argument.
     */
    public static void setRbaToken(RbaToken rbaToken) {

        // notify the listeners
        try {
            // Listeners run before the token is stored, so a getRbaToken() call inside a listener
            // still returns the previous token.
            notifyRbaTokenChanged(rbaToken);

        } catch (TokenFormatException | TokenExpiredException tfe) {
            // The exception is only logged. Listeners after the failing one are not notified, but
            // the token is still stored below.
            log.error("Failed to set new Rba Token to 2-tier holder: " + tfe.getMessage(), tfe);
        }

        // change the token when all the listeners were already notified.
        synchronized (ClientTierTokenHolder.class) {
            // Concurrent setters can each notify listeners and then store their token. The last
            // store wins, not necessarily the last notification.
            ClientTierTokenHolder.rbaToken = rbaToken;
        }

        if (log.isInfoEnabled()) {
            if (rbaToken == null) {
                log.info("RbaToken was removed!");
            } else {
                log.info("New RbaToken is set!");
            }
        }
    }

    /**
     * Will remove the actual RbaToken by setting the new one to <code>null</code>.
     * <p>
     * Listeners will be notified about this change.
     *
     * @see #setRbaToken(RbaToken)
     */
    public static void clear() {
        // Listeners receive null here and must accept it.
        setRbaToken(null);
    }

    /**
     * Adds the listener which will be notified once the RbaToken changes.
     *
     * @param ctrtcl the listener to add.
     */
    public static void addRbaTokenChangeListener(ClientTierRbaTokenChangeListener ctrtcl) {
        // The map works as a set: adding the same listener twice keeps one entry.
        // ConcurrentHashMap rejects null keys, so a null listener throws.
        rbaTokenChangeListeners.put(ctrtcl, PRESENT);
        if (log.isDebugEnabled()) {
            log.debug("ClientTierRbaTokenChangeListener was added!");
        }
    }

    /**
     * Removes the listener from the list of listeners that are being notified about token changes.
     *
     * @param ctrtcl the listener to remove.
     */
    public static void removeRbaTokenChangeListener(ClientTierRbaTokenChangeListener ctrtcl) {
        rbaTokenChangeListeners.remove(ctrtcl);
        if (log.isDebugEnabled()) {
            log.debug("ClientTierRbaTokenChangeListener was removed!");
        }
    }

    /*
     * Notifies the listeners about the change of RbaToken.
     */
    private static void notifyRbaTokenChanged(RbaToken token) throws TokenFormatException, TokenExpiredException {
        // Iteration over the concurrent key set is weakly consistent. A listener added or removed
        // during notification may or may not be called, and the order is unspecified.
        for (ClientTierRbaTokenChangeListener ctrtcl : rbaTokenChangeListeners.keySet()) {
            ctrtcl.rbaTokenChanged(token);
        }
    }
}
