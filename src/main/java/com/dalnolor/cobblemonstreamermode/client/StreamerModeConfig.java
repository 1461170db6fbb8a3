package com.dalnolor.cobblemonstreamermode.client;

public final class StreamerModeConfig {
    /** Who may vote: everyone, or only the channel's followers and/or subscribers. */
    public enum VotingAudience {
        EVERYONE,
        FOLLOWERS,
        SUBSCRIBERS,
        FOLLOWERS_OR_SUBSCRIBERS
    }
}
