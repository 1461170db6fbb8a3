package com.dalnolor.cobblemonstreamermode.client.twitch;

import com.github.philippheuer.credentialmanager.CredentialManager;
import com.github.philippheuer.credentialmanager.CredentialManagerBuilder;
import com.github.twitch4j.auth.providers.TwitchIdentityProvider;
import com.github.twitch4j.helix.TwitchHelix;
import com.github.twitch4j.helix.TwitchHelixBuilder;

/** Creates the Helix client for the connected channel and hands it to the vote-eligibility lookups. */
public final class TwitchConnection {
    private TwitchConnection() {}

    public static void connect(final TwitchCredentials credentials) {
        // twitch4j asks the ID service for a user token's client id before its first Helix call.
        final CredentialManager credentialManager = CredentialManagerBuilder.builder().build();
        credentialManager.registerIdentityProvider(new TwitchIdentityProvider(null, null, null,
                System.getProperty("cobblemonstreamermode.twitch.id_url", TwitchIdentityProvider.OFFICIAL_BASE_URL)));
        final TwitchHelix helix = TwitchHelixBuilder.builder()
                .withBaseUrl(System.getProperty("cobblemonstreamermode.twitch.helix_url", TwitchHelixBuilder.OFFICIAL_BASE_URL))
                .withCredentialManager(credentialManager)
                .build();
        TwitchVoteEligibility.INSTANCE.start(credentials, helix);
    }
}
