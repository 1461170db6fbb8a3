// The README's example. It does the game host's part and no more: it fills the channel's
// credentials as the sign-in would, connects, and asks whether each user on the command line may
// vote. Usage: audience userId... with the system properties example.access_token,
// example.channel_id, example.channel_name and example.scopes (comma-separated).
package example;

import architectury_inject_cobblemon_streamer_mode_common_03eea545c0f04a318dd8763d3962f2e1_61695fe8843c7cbc6f034244a4c701c69797f0b113365576280c32262559618fcobblemon_streamer_modecommon120devjar.PlatformMethods;
import com.dalnolor.cobblemonstreamermode.client.StreamerModeConfig;
import com.dalnolor.cobblemonstreamermode.client.twitch.TwitchConnection;
import com.dalnolor.cobblemonstreamermode.client.twitch.TwitchCredentials;
import com.dalnolor.cobblemonstreamermode.client.twitch.TwitchVoteEligibility;

import java.util.Arrays;
import java.util.List;

public final class VotingExample {
    public static void main(final String[] args) {
        System.out.println("target: " + PlatformMethods.getCurrentTarget());
        final TwitchCredentials credentials = new TwitchCredentials();
        credentials.accessToken = System.getProperty("example.access_token");
        credentials.channelId = System.getProperty("example.channel_id");
        credentials.channelName = System.getProperty("example.channel_name");
        credentials.scopes = List.of(System.getProperty("example.scopes", "").split(","));
        credentials.expiresAtEpochSeconds = System.currentTimeMillis() / 1000L + 3600L;
        TwitchConnection.connect(credentials);

        final StreamerModeConfig.VotingAudience audience = StreamerModeConfig.VotingAudience.valueOf(args[0]);
        for (final String userId : Arrays.copyOfRange(args, 1, args.length)) {
            final boolean allowed = TwitchVoteEligibility.INSTANCE.check(userId, audience).join();
            System.out.println(userId + " under " + audience + ": " + (allowed ? "allowed" : "denied"));
        }
        System.out.println("last error: " + TwitchVoteEligibility.INSTANCE.getLastError());
        TwitchVoteEligibility.INSTANCE.stop();
        System.exit(0);
    }
}
