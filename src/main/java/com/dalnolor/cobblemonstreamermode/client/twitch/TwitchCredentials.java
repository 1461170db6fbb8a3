package com.dalnolor.cobblemonstreamermode.client.twitch;

import java.util.List;

/** Twitch OAuth credentials of the connected channel. */
public final class TwitchCredentials {
    public String accessToken;
    public String refreshToken;
    /**
     * In seconds; isExpired divides the millisecond clock by 1000 to match.
     */
    public long expiresAtEpochSeconds;
    public String channelId;
    public String channelName;
    public List<String> scopes;

    /**
     * A null scope list grants nothing, so checks fail closed.
     */
    public boolean hasScope(String scope) {
        return scopes != null && scopes.contains(scope);
    }

    public boolean isExpired() {
        // Small skew avoids sending an almost-expired token near the boundary.
        return System.currentTimeMillis() / 1000L >= expiresAtEpochSeconds - 60L;
    }
}
