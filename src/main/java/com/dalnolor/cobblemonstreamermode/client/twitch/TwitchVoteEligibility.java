/*
 * Decides whether a Twitch user may vote by checking follower or subscriber status against the
 * connected channel, using a cache, a map that shares pending lookups and a single-threaded
 * request queue. check routes each audience to checkRole, which returns fresh cache hits, joins a
 * lookup already pending for the same key, or enqueues the key and schedules processQueue.
 * processQueue sends one request at a time, and finishBatch stores the results, applies rate-limit
 * pauses and schedules the next run. Mutable state is guarded by this object's monitor, and reset
 * bumps a generation counter so responses from an earlier session are ignored.
 */
package com.dalnolor.cobblemonstreamermode.client.twitch;

import com.github.twitch4j.helix.TwitchHelix;
import com.dalnolor.cobblemonstreamermode.client.StreamerModeConfig;

import feign.FeignException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;

/** Throughput-limited cached Helix lookups of subscribers / followers for voting. */
public final class TwitchVoteEligibility {
    public static final TwitchVoteEligibility INSTANCE = new TwitchVoteEligibility();

    /**
     * Five minutes, so a result stored at now expires at now + 300000 ms.
     */
    private static final long CACHE_TTL_MS = TimeUnit.MINUTES.toMillis(5);
    private static final int MAX_CACHE_ENTRIES = 5_000;
    /**
     * Caps outstanding lookups; once reached, new keys are answered false and nothing is queued or
     * cached for them.
     */
    private static final int MAX_PENDING = 2_000;
    /**
     * A subscriber request carries at most this many user ids; a follower request always carries
     * one.
     */
    private static final int SUBSCRIBER_BATCH_SIZE = 100;

    /**
     * One daemon thread runs queue processing, so it never keeps the JVM alive on shutdown.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "cobblemon-streamer-mode-vote-eligibility");
                thread.setDaemon(true);
                return thread;
            });
    private final Map<Key, CompletableFuture<Boolean>> pending = new HashMap<>();
    private final ArrayDeque<Key> queue = new ArrayDeque<>();
    /**
     * The third argument selects access order, so get moves an entry to the end and the first key
     * is the least recently used one, which the eviction loop in finishBatch removes.
     */
    private final LinkedHashMap<Key, CacheEntry> cache = new LinkedHashMap<>(128, 0.75f, true);

    private TwitchCredentials credentials;
    private TwitchHelix helix;
    private long pauseUntilMs;
    /**
     * Incremented by reset; finishBatch compares it with the value captured when the request was
     * sent.
     */
    private int generation;
    /**
     * True while a request is outstanding; scheduleNext schedules nothing during that time because
     * finishBatch schedules the next run itself.
     */
    private boolean inFlight;
    private ScheduledFuture<?> queueTask;

    /**
     * Volatile because getLastError reads it without taking the monitor.
     */
    private volatile Component lastError;

    private TwitchVoteEligibility() {}

    /**
     * Everything cached or pending from the previous session is dropped, and waiting callers
     * receive false once the monitor is released.
     */
    public void start(final TwitchCredentials credentials, final TwitchHelix helix) {
        final List<CompletableFuture<Boolean>> discarded;
        synchronized (this) {
            discarded = this.reset();
            this.credentials = credentials;
            this.helix = helix;
        }
        discarded.forEach(future -> future.complete(false));
    }

    /**
     * For the same channel id only the token object is swapped, so the cache and queue survive a
     * token refresh. For any other channel, or when nothing was set before, the session restarts
     * with the existing Helix client.
     */
    public void updateCredentials(final TwitchCredentials credentials) {
        synchronized (this) {
            if (this.credentials != null
                    && this.credentials.channelId != null
                    && this.credentials.channelId.equals(credentials.channelId)) {
                this.credentials = credentials;
                return;
            }
        }

        final TwitchHelix current;
        synchronized (this) {
            current = this.helix;
        }
        this.start(credentials, current);
    }

    public void stop() {
        final List<CompletableFuture<Boolean>> discarded;
        synchronized (this) {
            discarded = this.reset();
            this.credentials = null;
            this.helix = null;
        }
        discarded.forEach(future -> future.complete(false));
    }

    public String getLastError() {
        final Component error = this.lastError;
        return error == null ? null : error.getString();
    }

    /**
     * EVERYONE returns true before the user id is checked, so anonymous voters are accepted only
     * for that audience.
     */
    public CompletableFuture<Boolean> check(final String userId, final StreamerModeConfig.VotingAudience audience) {
        if (audience == StreamerModeConfig.VotingAudience.EVERYONE) {
            return CompletableFuture.completedFuture(true);
        }
        if (userId == null || userId.isBlank()) {
            return CompletableFuture.completedFuture(false);
        }

        return switch (audience) {
            case FOLLOWERS -> this.checkRole(userId, Role.FOLLOWER);
            case SUBSCRIBERS -> this.checkRole(userId, Role.SUBSCRIBER);
            // The subscriber lookup runs only when the follower lookup returns false, so a
            // follower costs a single request.
            case FOLLOWERS_OR_SUBSCRIBERS -> this.checkRole(userId, Role.FOLLOWER)
                    .thenCompose(isFollower -> isFollower
                            ? CompletableFuture.completedFuture(true)
                            : this.checkRole(userId, Role.SUBSCRIBER));
            // Never reached because of the early return, but listing every constant keeps the
            // switch exhaustive.
            case EVERYONE -> CompletableFuture.completedFuture(true);
        };
    }

    /**
     * Missing credentials give false without setting an error, while a token that lacks the role's
     * scope also records an error so the user can be told why votes are rejected.
     */
    private synchronized CompletableFuture<Boolean> checkRole(final String userId, final Role role) {
        if (this.credentials == null
                || this.helix == null
                || this.credentials.channelId == null
                || this.credentials.accessToken == null
                || this.credentials.accessToken.isBlank()) {
            return CompletableFuture.completedFuture(false);
        }

        if (!this.credentials.hasScope(role.scope)) {
            this.lastError = Component.translatable("cobblemonstreamermode.error.vote_lookup");
            return CompletableFuture.completedFuture(false);
        }

        final Key key = new Key(role, userId);
        final CacheEntry cached = this.cache.get(key);
        final long now = System.currentTimeMillis();
        if (cached != null && cached.expiresAtMs > now) {
            return CompletableFuture.completedFuture(cached.allowed);
        }
        // Removes an expired entry so a stale value cannot sit in the cache until eviction.
        this.cache.remove(key);

        // Concurrent checks for the same role and user share one future and one request.
        final CompletableFuture<Boolean> existing = this.pending.get(key);
        if (existing != null) {
            return existing;
        }

        if (this.pending.size() >= MAX_PENDING) {
            return CompletableFuture.completedFuture(false);
        }

        final CompletableFuture<Boolean> future = new CompletableFuture<>();
        this.pending.put(key, future);
        this.queue.addLast(key);
        // The short delay lets more subscriber keys build up in the queue so they can go out in
        // one batch.
        this.scheduleNext(150L);
        return future;
    }

    private synchronized void scheduleNext(final long delayMs) {
        // Only one scheduled task exists at a time, and none is scheduled while a request is in
        // flight or the queue is empty.
        if (this.inFlight || this.queue.isEmpty() || (this.queueTask != null && !this.queueTask.isDone())) {
            return;
        }
        this.queueTask = this.scheduler.schedule(this::processQueue, delayMs, TimeUnit.MILLISECONDS);
    }

    private void processQueue() {
        final List<Key> batch = new ArrayList<>(SUBSCRIBER_BATCH_SIZE);
        final TwitchCredentials current;
        final TwitchHelix client;
        final int requestGeneration;
        synchronized (this) {
            // Cleared first so the scheduleNext call below can schedule a retry after a pause.
            this.queueTask = null;
            final long now = System.currentTimeMillis();
            if (this.inFlight || this.credentials == null || this.helix == null || this.queue.isEmpty()) {
                return;
            }
            if (now < this.pauseUntilMs) {
                this.scheduleNext(this.pauseUntilMs - now);
                return;
            }

            // Credentials, client and generation are captured under the lock so the request and
            // its result handling use one consistent snapshot.
            current = this.credentials;
            client = this.helix;
            requestGeneration = this.generation;
            final Key first = this.queue.removeFirst();
            batch.add(first);
            // Subscriber keys are collected from anywhere in the queue and follower keys are left
            // in place; for a queue of subscriber a, follower b, subscriber c, the batch becomes a
            // and c and the queue keeps only b.
            if (first.role == Role.SUBSCRIBER) {
                final Iterator<Key> iterator = this.queue.iterator();
                while (iterator.hasNext() && batch.size() < SUBSCRIBER_BATCH_SIZE) {
                    final Key next = iterator.next();
                    if (next.role == Role.SUBSCRIBER) {
                        batch.add(next);
                        iterator.remove();
                    }
                }
            }
            // Set before the lock is released so no second request starts before finishBatch runs.
            this.inFlight = true;
        }

        try {
            if (batch.getFirst().role == Role.FOLLOWER) {
                // The follower endpoint is asked about a single user with a page size of 1, so
                // that user is allowed only if they appear in the response.
                client.getChannelFollowers(current.accessToken, current.channelId, batch.getFirst().userId, 1, null)
                        .observe()
                        .subscribe(result -> {
                            final Set<String> allowed = new HashSet<>();
                            if (result != null && result.getFollows() != null) {
                                for (final var follower : result.getFollows()) {
                                    allowed.add(follower.getUserId());
                                }
                                this.finishBatch(batch, requestGeneration, allowed, null);
                            } else {
                                this.finishBatch(batch, requestGeneration, null, null);
                            }
                        }, error -> this.finishBatch(batch, requestGeneration, null, error));
            } else {
                final List<String> userIds = batch.stream().map(Key::userId).toList();
                client.getSubscriptionsByUser(current.accessToken, current.channelId, userIds)
                        .observe()
                        .subscribe(result -> {
                            final Set<String> allowed = new HashSet<>();
                            if (result != null && result.getSubscriptions() != null) {
                                for (final var subscription : result.getSubscriptions()) {
                                    allowed.add(subscription.getUserId());
                                }
                                this.finishBatch(batch, requestGeneration, allowed, null);
                            } else {
                                this.finishBatch(batch, requestGeneration, null, null);
                            }
                        }, error -> this.finishBatch(batch, requestGeneration, null, error));
            }
        } catch (final RuntimeException | LinkageError error) {
            this.finishBatch(batch, requestGeneration, null, error);
        }
    }

    private void finishBatch(final List<Key> batch, final int requestGeneration, final Set<String> allowed,
                             final Throwable error) {
        final Map<CompletableFuture<Boolean>, Boolean> resolved = new LinkedHashMap<>();
        synchronized (this) {
            // A batch from before the latest reset is ignored; reset has already cleared inFlight
            // and completed its futures with false.
            if (this.generation != requestGeneration) {
                return;
            }

            this.inFlight = false;
            final long now = System.currentTimeMillis();
            if (allowed == null) {
                this.lastError = Component.translatable("cobblemonstreamermode.error.vote_lookup");
                final FeignException apiError = findApiError(error);
                if (apiError != null && apiError.status() == 429) {
                    // Waits at least one second. If now is 10000 ms and the header gives 15
                    // seconds, the pause lasts until 15000 ms.
                    this.pauseUntilMs = Math.max(now + 1_000L, rateLimitReset(apiError, now));
                } else if (apiError != null && (apiError.status() == 401 || apiError.status() == 403)) {
                    this.pauseUntilMs = now + 60_000L;
                }
            } else {
                this.lastError = null;
            }

            for (final Key key : batch) {
                final CompletableFuture<Boolean> future = this.pending.remove(key);
                if (future == null) {
                    continue;
                }
                // A failed lookup completes with false but is not cached, so the next check for
                // that user asks again.
                final boolean isAllowed = allowed != null && allowed.contains(key.userId);
                if (allowed != null) {
                    this.cache.put(key, new CacheEntry(isAllowed, now + CACHE_TTL_MS));
                }
                resolved.put(future, isAllowed);
            }

            while (this.cache.size() > MAX_CACHE_ENTRIES) {
                this.cache.remove(this.cache.keySet().iterator().next());
            }
            // Waits at least 200 ms between requests, or until any pause ends.
            this.scheduleNext(Math.max(200L, this.pauseUntilMs - now));
        }
        // Futures are completed after the monitor is released, so caller callbacks such as the
        // subscriber follow-up in check do not run while the lock is held.
        resolved.forEach(CompletableFuture::complete);
    }

    /**
     * Walks the cause chain because the API error can arrive wrapped in other exceptions.
     */
    private static FeignException findApiError(Throwable error) {
        while (error != null) {
            if (error instanceof FeignException apiError) {
                return apiError;
            }
            error = error.getCause();
        }
        return null;
    }

    /**
     * The header value is read as epoch seconds and turned into milliseconds. When no header is
     * present or no value parses, the pause falls back to one minute.
     */
    private static long rateLimitReset(final FeignException error, final long now) {
        if (error.responseHeaders() == null) {
            return now + 60_000L;
        }
        for (final var header : error.responseHeaders().entrySet()) {
            if (header.getKey().equalsIgnoreCase("Ratelimit-Reset")) {
                for (final String value : header.getValue()) {
                    try {
                        return Long.parseLong(value) * 1_000L;
                    } catch (final NumberFormatException ignored) {
                    }
                }
            }
        }
        return now + 60_000L;
    }

    /**
     * The caller must hold the monitor and must complete the returned futures after releasing it.
     */
    private List<CompletableFuture<Boolean>> reset() {
        this.generation++;
        final List<CompletableFuture<Boolean>> discarded = new ArrayList<>(this.pending.values());
        this.pending.clear();
        this.queue.clear();
        this.cache.clear();
        this.pauseUntilMs = 0L;
        this.inFlight = false;
        if (this.queueTask != null) {
            this.queueTask.cancel(false);
            this.queueTask = null;
        }
        this.lastError = null;
        return discarded;
    }

    /**
     * Each role carries the OAuth scope its lookup needs, which checkRole tests before queuing.
     */
    private enum Role {
        FOLLOWER("moderator:read:followers"),
        SUBSCRIBER("channel:read:subscriptions");

        private final String scope;

        Role(final String scope) {
            this.scope = scope;
        }
    }

    private record Key(Role role, String userId) {
    }

    private record CacheEntry(boolean allowed, long expiresAtMs) {
    }
}
