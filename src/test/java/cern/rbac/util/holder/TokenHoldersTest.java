/*
 * Checks the two token holders directly. RbaTokenLookup prefers the per-thread middle-tier token
 * over the client-tier one. The client-tier holder calls its listeners before storing, and still
 * stores when a listener throws. The middle-tier value is inherited by a child thread but kept
 * separately per thread. Both holders are cleared after each test.
 */
package cern.rbac.util.holder;

import cern.rbac.common.RbaToken;
import cern.rbac.common.Role;
import cern.rbac.common.TokenFormatException;
import cern.rbac.common.User;
import cern.rbac.util.lookup.RbaTokenLookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class TokenHoldersTest {

    /**
     * Two tokens with different user names, so assertSame can tell which one a holder gives back.
     */
    private final RbaToken clientToken = token("jdoe");
    private final RbaToken middleToken = token("console");

    @AfterEach
    void clearTokens() {
        ClientTierTokenHolder.clear();
        MiddleTierRbaTokenHolder.clear();
    }

    @Test
    void lookupPrefersTheMiddleTierToken() {
        assertNull(RbaTokenLookup.findRbaToken());
        ClientTierTokenHolder.setRbaToken(clientToken);
        assertSame(clientToken, RbaTokenLookup.findRbaToken());
        MiddleTierRbaTokenHolder.set(middleToken);
        assertSame(middleToken, RbaTokenLookup.findRbaToken());
    }

    @Test
    void clientTierHolderNotifiesItsListenersBeforeStoring() {
        List<RbaToken> notified = new ArrayList<>();
        List<RbaToken> heldWhenNotified = new ArrayList<>();
        // Records each notified token, and what the holder held at that moment.
        ClientTierRbaTokenChangeListener listener = token -> {
            notified.add(token);
            heldWhenNotified.add(ClientTierTokenHolder.getRbaToken());
        };
        ClientTierTokenHolder.addRbaTokenChangeListener(listener);
        try {
            ClientTierTokenHolder.setRbaToken(clientToken);
            ClientTierTokenHolder.clear();
        }
        finally {
            // Removed in finally so that the static holder does not keep calling it in later
            // tests.
            ClientTierTokenHolder.removeRbaTokenChangeListener(listener);
        }
        // Set after the removal, so this change must not reach the listener.
        ClientTierTokenHolder.setRbaToken(middleToken);

        assertEquals(Arrays.asList(clientToken, null), notified);
        // Notified with clientToken and then null, while the holder still held null and then
        // clientToken. The old value is therefore replaced only after the listeners run.
        assertEquals(Arrays.asList(null, clientToken), heldWhenNotified);
    }

    @Test
    void aListenerThatFailsDoesNotStopTheTokenBeingStored() {
        ClientTierRbaTokenChangeListener listener = token -> {
            // The listener's exception must neither reach setRbaToken's caller nor prevent the
            // store.
            throw new TokenFormatException("not readable");
        };
        ClientTierTokenHolder.addRbaTokenChangeListener(listener);
        try {
            ClientTierTokenHolder.setRbaToken(clientToken);
        }
        finally {
            ClientTierTokenHolder.removeRbaTokenChangeListener(listener);
        }
        assertSame(clientToken, ClientTierTokenHolder.getRbaToken());
    }

    @Test
    void middleTierHolderHoldsATokenPerThread() throws Exception {
        MiddleTierRbaTokenHolder.set(middleToken);
        RbaToken[] inheritedByChild = new RbaToken[1];
        // The child is created after the set; it reads the value it inherited, then sets its own.
        Thread child = new Thread(() -> {
            inheritedByChild[0] = MiddleTierRbaTokenHolder.get();
            MiddleTierRbaTokenHolder.set(clientToken);
        });
        child.start();
        child.join();

        // The child saw the parent's token, and its own set left the parent's value unchanged.
        assertSame(middleToken, inheritedByChild[0]);
        assertSame(middleToken, MiddleTierRbaTokenHolder.get());
        MiddleTierRbaTokenHolder.clear();
        assertNull(MiddleTierRbaTokenHolder.get());
    }

    private static RbaToken token(String userName) {
        // A PRIMARY account with no roles; the other four constructor arguments are null.
        return new RbaToken(new User(userName, User.AccountType.PRIMARY, new Role[0]), null, null, null, null);
    }
}
