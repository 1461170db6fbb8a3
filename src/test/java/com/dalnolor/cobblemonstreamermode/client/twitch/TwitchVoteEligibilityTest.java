/*
 * Runs the singleton TwitchVoteEligibility against a local HTTP server for channel 1001, whose
 * followers are 2001 and 2002 and subscribers 3001 and 3002, so 4001 is neither. startTwitch
 * points the base URLs that TwitchConnection.connect reads at that server. Each test then connects
 * or starts a session, awaits check futures and is stopped afterwards. The server's cumulative
 * Helix request count shows when checks were batched, cached or skipped, while the rate-limit test
 * gives start a proxy Helix that throws.
 */
package com.dalnolor.cobblemonstreamermode.client.twitch;

import static com.dalnolor.cobblemonstreamermode.client.StreamerModeConfig.VotingAudience.EVERYONE;
import static com.dalnolor.cobblemonstreamermode.client.StreamerModeConfig.VotingAudience.FOLLOWERS;
import static com.dalnolor.cobblemonstreamermode.client.StreamerModeConfig.VotingAudience.FOLLOWERS_OR_SUBSCRIBERS;
import static com.dalnolor.cobblemonstreamermode.client.StreamerModeConfig.VotingAudience.SUBSCRIBERS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnolor.cobblemonstreamermode.client.StreamerModeConfig;
import com.github.twitch4j.helix.TwitchHelix;
import feign.FeignException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import twitch.TwitchApiStandIn;

class TwitchVoteEligibilityTest {
    private static final String CHANNEL = "1001";
    /**
     * The server accepts only this token; the failed-lookup test swaps in another of the same
     * length to get a 401.
     */
    private static final String TOKEN = "tok0123456789abcdefghijklmnopq";
    private static final String FOLLOWER_SCOPE = "moderator:read:followers";
    private static final String SUBSCRIBER_SCOPE = "channel:read:subscriptions";
    private static final TwitchVoteEligibility ELIGIBILITY = TwitchVoteEligibility.INSTANCE;

    /**
     * Shared by all tests and never reset, so tests compare helixRequests with a count read
     * earlier, not with a fixed number.
     */
    private static TwitchApiStandIn twitch;

    @BeforeAll
    static void startTwitch() throws Exception {
        twitch = new TwitchApiStandIn(0, CHANNEL, "streamer", TOKEN, List.of(FOLLOWER_SCOPE, SUBSCRIBER_SCOPE),
                List.of("2001", "2002"), List.of("3001", "3002"));
        final String base = "http://127.0.0.1:" + twitch.port();
        // Set once before any connect; connect reads both properties on every call and falls back
        // to the official URLs without them.
        System.setProperty("cobblemonstreamermode.twitch.helix_url", base + "/helix");
        System.setProperty("cobblemonstreamermode.twitch.id_url", base + "/oauth2");
    }

    @AfterEach
    void stop() {
        // Every test uses the same singleton, so each one ends its session here before the next
        // connects or starts again.
        ELIGIBILITY.stop();
    }

    private static TwitchCredentials credentials(final String token, final String channelId, final String... scopes) {
        final TwitchCredentials credentials = new TwitchCredentials();
        credentials.accessToken = token;
        credentials.channelId = channelId;
        credentials.scopes = List.of(scopes);
        return credentials;
    }

    private static CompletableFuture<Boolean> check(final String userId,
                                                    final StreamerModeConfig.VotingAudience audience) {
        return ELIGIBILITY.check(userId, audience);
    }

    /**
     * Bounds each wait at 30 seconds so a future that never completes fails the test instead of
     * hanging it.
     */
    private static boolean await(final CompletableFuture<Boolean> answer) throws Exception {
        return answer.get(30, TimeUnit.SECONDS);
    }

    @Test
    void followersAllowedOthersDenied() throws Exception {
        TwitchConnection.connect(credentials(TOKEN, CHANNEL, FOLLOWER_SCOPE));
        assertTrue(await(check("2001", FOLLOWERS)));
        // 3001 subscribes but does not follow, so FOLLOWERS denies it.
        assertFalse(await(check("3001", FOLLOWERS)));
    }

    @Test
    void subscriberChecksMadeTogetherShareOneRequest() throws Exception {
        TwitchConnection.connect(credentials(TOKEN, CHANNEL, SUBSCRIBER_SCOPE));
        final int before = twitch.helixRequests();
        // Both checks are made before either is awaited; the count rising by exactly one shows
        // they went out as one subscriptions request.
        final CompletableFuture<Boolean> subscriber = check("3001", SUBSCRIBERS);
        final CompletableFuture<Boolean> other = check("2001", SUBSCRIBERS);
        assertTrue(await(subscriber));
        assertFalse(await(other));
        assertEquals(before + 1, twitch.helixRequests());
    }

    @Test
    void followersOrSubscribersAllowsASubscriberWhoDoesNotFollow() throws Exception {
        TwitchConnection.connect(credentials(TOKEN, CHANNEL, FOLLOWER_SCOPE, SUBSCRIBER_SCOPE));
        // 3001 is allowed through its subscription alone; 4001 is in neither list.
        assertTrue(await(check("3001", FOLLOWERS_OR_SUBSCRIBERS)));
        assertFalse(await(check("4001", FOLLOWERS_OR_SUBSCRIBERS)));
    }

    @Test
    void everyoneNeedsNoLookupAndBlankIdsAreDenied() throws Exception {
        final int before = twitch.helixRequests();
        // EVERYONE is answered true before any connect, so it needs no session.
        assertTrue(await(check("4001", EVERYONE)));
        TwitchConnection.connect(credentials(TOKEN, CHANNEL, FOLLOWER_SCOPE, SUBSCRIBER_SCOPE));
        for (final StreamerModeConfig.VotingAudience audience : List.of(FOLLOWERS, SUBSCRIBERS, FOLLOWERS_OR_SUBSCRIBERS)) {
            // A blank id is denied for each restricted audience, and the unchanged count shows no
            // request was made.
            assertFalse(await(check(" ", audience)));
        }
        assertEquals(before, twitch.helixRequests());
    }

    @Test
    void missingScopeDeniesWithoutARequestAndReportsTheError() throws Exception {
        TwitchConnection.connect(credentials(TOKEN, CHANNEL, FOLLOWER_SCOPE));
        final int before = twitch.helixRequests();
        // The token holds only the follower scope, so the subscriber check fails without reaching
        // Helix and still sets lastError.
        assertFalse(await(check("3001", SUBSCRIBERS)));
        assertEquals(before, twitch.helixRequests());
        assertEquals("The Twitch follower or subscriber lookup for voting failed.", ELIGIBILITY.getLastError());
    }

    @Test
    void sessionCachesAnswersPerChannelAndStopAnswersPendingChecks() throws Exception {
        TwitchConnection.connect(credentials(TOKEN, CHANNEL, FOLLOWER_SCOPE));
        assertTrue(await(check("2001", FOLLOWERS)));
        final int afterLookup = twitch.helixRequests();
        // A repeated check and an update to the same channel both reuse the cached answer, as the
        // unchanged count confirms.
        assertTrue(await(check("2001", FOLLOWERS)));
        ELIGIBILITY.updateCredentials(credentials(TOKEN, CHANNEL, FOLLOWER_SCOPE));
        assertTrue(await(check("2001", FOLLOWERS)));
        assertEquals(afterLookup, twitch.helixRequests());

        // The stand-in holds no other channel, so the fresh lookup is made and refused.
        ELIGIBILITY.updateCredentials(credentials(TOKEN, "5005", FOLLOWER_SCOPE));
        // The refusal is a 401 for the wrong broadcaster_id, and it completes the future with
        // false rather than exceptionally.
        assertFalse(await(check("2001", FOLLOWERS)));
        assertEquals(afterLookup + 1, twitch.helixRequests());

        TwitchConnection.connect(credentials(TOKEN, CHANNEL, FOLLOWER_SCOPE));
        // A check still pending when stop runs completes with false.
        final CompletableFuture<Boolean> pending = check("2002", FOLLOWERS);
        ELIGIBILITY.stop();
        assertFalse(await(pending));
    }

    @Test
    void failedLookupDeniesTheBatchCachesNothingUntilALookupSucceeds() throws Exception {
        TwitchConnection.connect(credentials("bad0123456789abcdefghijklmnopq", CHANNEL, SUBSCRIBER_SCOPE));
        final CompletableFuture<Boolean> first = check("3001", SUBSCRIBERS);
        final CompletableFuture<Boolean> second = check("3002", SUBSCRIBERS);
        // Every check in the failed batch is denied and an error is recorded.
        assertFalse(await(first));
        assertFalse(await(second));
        assertNotNull(ELIGIBILITY.getLastError());

        ELIGIBILITY.updateCredentials(credentials(TOKEN, CHANNEL, SUBSCRIBER_SCOPE));
        // With valid credentials 3001 is looked up again and allowed, so the failure was not
        // cached as a denial, and lastError is cleared.
        assertTrue(await(check("3001", SUBSCRIBERS)));
        assertNull(ELIGIBILITY.getLastError());
    }

    @Test
    void rateLimitAndRejectedTokenHoldTheQueue() throws Exception {
        final List<Long> calls = Collections.synchronizedList(new ArrayList<>());
        final AtomicReference<FeignException> failure = new AtomicReference<>();
        // Every Helix method call records its time and throws the current failure, so no request
        // reaches the server.
        final TwitchHelix helix = (TwitchHelix) Proxy.newProxyInstance(TwitchHelix.class.getClassLoader(),
                new Class<?>[] {TwitchHelix.class}, (proxy, method, args) -> {
                    calls.add(System.currentTimeMillis());
                    throw failure.get();
                });

        // 429 waits for Ratelimit-Reset (epoch seconds), and at least a second once it has passed.
        final long reset = System.currentTimeMillis() / 1000L + 3L;
        failure.set(apiError(429, Map.of("Ratelimit-Reset", List.of(String.valueOf(reset)))));
        failTwice(helix, calls);
        // Example: if now is 1000.4 s, reset is 1003 and the retry may come no earlier than
        // 1,003,000 ms.
        assertTrue(calls.get(1) >= reset * 1000L);
        failure.set(apiError(429, Map.of("Ratelimit-Reset", List.of("0"))));
        failTwice(helix, calls);
        // A reset of 0 is long past, so the two attempts must still be at least 1000 ms apart.
        assertTrue(calls.get(1) >= calls.get(0) + 1_000L);

        // 401 holds the queue for a minute.
        failure.set(apiError(401, Map.of()));
        calls.clear();
        ELIGIBILITY.start(credentials(TOKEN, CHANNEL, FOLLOWER_SCOPE), helix);
        assertFalse(await(check("4001", FOLLOWERS)));
        final CompletableFuture<Boolean> next = check("4002", FOLLOWERS);
        Thread.sleep(2_000L);
        // Only one call in two seconds and a still-pending next check show that the 401 holds the
        // queue.
        assertEquals(1, calls.size());
        assertFalse(next.isDone());
    }

    /**
     * Starts a session on the given Helix directly, bypassing connect, and makes two checks in
     * turn, each denied; calls then holds their attempt times in order.
     */
    private static void failTwice(final TwitchHelix helix, final List<Long> calls) throws Exception {
        calls.clear();
        ELIGIBILITY.start(credentials(TOKEN, CHANNEL, FOLLOWER_SCOPE), helix);
        assertFalse(await(check("4001", FOLLOWERS)));
        assertFalse(await(check("4002", FOLLOWERS)));
    }

    private static FeignException apiError(final int status, final Map<String, Collection<String>> headers) {
        // An anonymous subclass, because FeignException's constructors are protected; the headers
        // map carries the Ratelimit-Reset value that the lookup waits on.
        return new FeignException(status, "status " + status, null, headers) {
        };
    }
}
