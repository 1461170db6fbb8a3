/*
 * Checks two rules of TwitchCredentials on a fresh instance: a token with 50 seconds left already
 * counts as expired while one with 120 left does not, and hasScope is false when no scope list was
 * ever assigned.
 */
package com.dalnolor.cobblemonstreamermode.client.twitch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TwitchCredentialsTest {
    @Test
    void expiresSixtySecondsEarlyAndGrantsNoScopeWithoutAList() {
        final TwitchCredentials credentials = new TwitchCredentials();
        final long now = System.currentTimeMillis() / 1000L;
        credentials.expiresAtEpochSeconds = now + 50L;
        assertTrue(credentials.isExpired());
        credentials.expiresAtEpochSeconds = now + 120L;
        assertFalse(credentials.isExpired());
        assertFalse(credentials.hasScope("moderator:read:followers"));
    }
}
