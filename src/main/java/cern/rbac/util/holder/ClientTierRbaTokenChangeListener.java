package cern.rbac.util.holder;

import cern.rbac.client.TokenExpiredException;
import cern.rbac.common.RbaToken;
import cern.rbac.common.TokenFormatException;

/**
 * <p>A listener can be registered with <code>ClientTierTokenHolder</code> in order to be notified
 * when someone calls <code>ClientTierTokenHolder.setRbaToken()</code>.</p>
 */
public interface ClientTierRbaTokenChangeListener {

    /**
     * Will be called when someone invokes setRbaToken method of <code>ClientTierTokenHolder</code>.
     *
     * @param token the new token that is being set.
     */
    void rbaTokenChanged(RbaToken token) throws TokenFormatException, TokenExpiredException;

}
