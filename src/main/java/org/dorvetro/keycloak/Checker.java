package org.dorvetro.keycloak;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/**
 * Validates one address at email-validation.org. Never throws: a timeout, an
 * error page, or a nonsense response is an {@link Outcome} that was not checked,
 * with a note for the log. The whole call has one deadline, and after a rate
 * limit further calls are paused.
 */
final class Checker {

    record Outcome(String status, String reason, String didYouMean, String requestId,
                   String note) {

        /**
         * A null status marks "not checked". The other fields are "" so callers never need a null
         * check.
         */
        static Outcome notChecked(String note) {
            return new Outcome(null, "", "", "", note);
        }

        boolean checked() {
            return status != null;
        }
    }

    static final String VERSION = "1.0.0";
    static final String USER_AGENT = "email-validation-keycloak/" + VERSION;
    static final Map<String, URI> ORIGINS = Map.of(
            "us", URI.create("https://api.email-validation.org"),
            "eu", URI.create("https://api-eu.email-validation.org"));

    // What our API itself may answer; anything else counts as though we could not check.
    static final List<String> STATUSES =
            List.of("valid", "invalid", "catch_all", "unknown", "disposable");
    /**
     * Sent as "timeout" in the request body. The call limit follows from it as (5 + 1) * 1000 =
     * 6,000 ms, and the connect limit is min(3,000, 6,000) = 3,000 ms.
     */
    static final int CHECK_TIMEOUT_S = 5;
    // The whole call: the check timeout the API is given, plus one second.
    static final long CALL_LIMIT_MS = (CHECK_TIMEOUT_S + 1) * 1000L;
    // Never longer than the call limit.
    static final long CONNECT_TIMEOUT_MS = Math.min(3_000, CALL_LIMIT_MS);
    // Larger than every answer with margin; a body that is bigger is not ours (see capped).
    static final int MAX_BODY_BYTES = 64 * 1024;
    static final long DEFAULT_PAUSE_S = 30;
    static final long MAX_PAUSE_S = 300;
    // Reasons of an unknown status that lie on the API's side; such a result never
    // stops a registration.
    static final List<String> OUR_SIDE_REASONS = List.of("timeout", "internal_error");

    private final HttpClient client;
    private final Map<String, URI> origins;   // immutable copy
    private final LongSupplier clockMs;       // System::currentTimeMillis in production
    private final long callLimitMs;           // CALL_LIMIT_MS in production

    private final AtomicLong pausedUntil = new AtomicLong(0);

    Checker() {
        this(ORIGINS, System::currentTimeMillis, CALL_LIMIT_MS);
    }

    Checker(Map<String, URI> origins, LongSupplier clockMs, long callLimitMs) {
        // A 3xx is returned as is and handled as an error outcome. The Authorization header
        // therefore never goes to another host.
        this.client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NEVER)
                // The connect limit can never be looser than the call limit.
                .connectTimeout(Duration.ofMillis(Math.min(CONNECT_TIMEOUT_MS, callLimitMs)))
                .build();
        this.origins = Map.copyOf(origins);
        this.clockMs = clockMs;
        this.callLimitMs = callLimitMs;
    }

    Map<String, URI> origins() {
        return origins;
    }

    HttpClient client() {
        return client;
    }

    Outcome check(String email, String apiKey, String region) {
        final long started = clockMs.getAsLong();
        if (started < pausedUntil.get()) {
            return Outcome.notChecked("paused after a rate limit");
        }

        URI origin = origins.get(region);
        if (origin == null) {
            // An unknown region falls back to "us". If that is absent as well, resolve fails below
            // and the outcome is "could not build the request".
            origin = origins.get("us");
        }
        final HttpRequest request;
        try {
            ObjectNode body = JSON.createObjectNode()
                    .put("email", email)
                    .put("timeout", CHECK_TIMEOUT_S);
            // The absolute path replaces any path the origin carries.
            request = HttpRequest.newBuilder(origin.resolve("/v1/validate"))
                    .timeout(Duration.ofMillis(callLimitMs))
                    .header("Authorization", "Bearer " + apiKey)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("User-Agent", USER_AGENT)
                    .POST(HttpRequest.BodyPublishers.ofString(
                            JSON.writeValueAsString(body), StandardCharsets.UTF_8))
                    .build();
        } catch (Exception e) {
            return Outcome.notChecked("could not build the request");
        }

        // The one deadline: the body, too, may block no longer than that (accumulated
        // per-read timeouts would be several times too long).
        final CompletableFuture<HttpResponse<byte[]>> pending =
                client.sendAsync(request, info -> capped());
        final HttpResponse<byte[]> response;
        try {
            response = pending.get(callLimitMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // get() with a timeout only stops the wait. cancel also abandons the future, so a late
            // answer completes nothing here.
            pending.cancel(true);
            return Outcome.notChecked("no answer from the API in time (not retried)");
        } catch (InterruptedException e) {
            pending.cancel(true);
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // further up still see it.
            Thread.currentThread().interrupt();
            return Outcome.notChecked("interrupted (not retried)");
        } catch (ExecutionException e) {
            // The subscriber's exception arrives wrapped in ExecutionException, so the whole cause
            // chain is searched.
            if (causedBy(e, BodyTooLong.class)) {
                return Outcome.notChecked("an answer that is not ours (too long)");
            }
            return Outcome.notChecked(causedBy(e, HttpTimeoutException.class)
                    ? "no answer from the API in time (not retried)"
                    : "no answer from the API (network error, not retried)");
        } catch (RuntimeException e) {
            return Outcome.notChecked("no answer from the API (not retried)");
        }

        return read(response, apiKey);
    }

    private Outcome read(HttpResponse<byte[]> response, String key) {
        JsonNode parsed = null;
        try {
            parsed = JSON.readTree(response.body());
        } catch (Exception ignored) {
        }
        // An unparsable or empty body, or JSON that is an array or scalar, becomes an empty
        // object. Every lookup below then yields "" instead of failing.
        JsonNode body = parsed != null && parsed.isObject() ? parsed : JSON.createObjectNode();

        final int code = response.statusCode();
        // A 200 alone is not enough. A status outside STATUSES falls to the error path as
        // "unexpected_response".
        if (code == 200 && STATUSES.contains(text(body, "status"))) {
            // did_you_mean is shown to the person registering and may never
            // carry an operator's key, nor anything that is not an
            // e-mail address.
            final String didYouMean = text(body, "did_you_mean");
            return new Outcome(
                    text(body, "status"),
                    kept(REASON, text(body, "reason"), key),
                    didYouMean.contains("@") && !sharesKey(didYouMean, key) ? didYouMean : "",
                    kept(REQUEST_ID, text(body, "request_id"), key),
                    null);
        }

        final JsonNode error = body.path("error");
        final String errorCode = kept(CODE, text(error, "code"), key);
        String requestId = kept(REQUEST_ID, text(error, "request_id"), key);
        if (requestId.isEmpty()) {
            requestId = kept(REQUEST_ID,
                    response.headers().firstValue("x-request-id").orElse(""), key);
        }
        String where = "HTTP " + code + ", " + safe(errorCode.isEmpty() ? "unexpected_response" : errorCode)
                + (requestId.isEmpty() ? "" : ", request " + safe(requestId));

        // A daily cap on the key cannot be waited out: no pause.
        final boolean daily = "key_daily_cap".equals(errorCode);
        // 503 is paused exactly like 429.
        if ((code == 429 || code == 503) && !daily) {
            final Long after = retryAfterSeconds(
                    response.headers().firstValue("retry-after"), clockMs.getAsLong());
            // Retry-After is capped at 300 s and defaults to 30 s. At most 300,000 ms is added to
            // the clock, so the sum stays far from overflow.
            final long pause = Math.min(after == null ? DEFAULT_PAUSE_S : after, MAX_PAUSE_S);
            final long until = clockMs.getAsLong() + pause * 1000L;
            // Only ever pushes the pause later. A shorter Retry-After from a concurrent call
            // cannot cut short a longer pause already set.
            pausedUntil.accumulateAndGet(until, Math::max);
            return Outcome.notChecked("rate limited (" + where + ")");
        }
        return Outcome.notChecked(where);
    }

    private static boolean causedBy(Throwable e, Class<? extends Throwable> type) {
        for (Throwable c = e; c != null; c = c.getCause()) {
            if (type.isInstance(c)) {
                return true;
            }
        }
        return false;
    }

    private static String text(JsonNode node, String field) {
        // A missing field, a JSON null or a number all give "".
        JsonNode value = node == null ? null : node.get(field);
        return value != null && value.isTextual() ? value.asText() : "";
    }

    // These values are written into the log. A malicious peer must achieve nothing
    // there but its own log line.
    static final Pattern CODE = Pattern.compile("[a-z][a-z0-9_]{0,63}");
    static final Pattern REQUEST_ID = Pattern.compile("req_[A-Za-z0-9]{1,60}");
    static final Pattern REASON = Pattern.compile("[a-z_]{1,64}");

    // A value is kept only in its expected shape and only if it carries no part of the
    // key: the key is the operator's secret and must never reach the log.
    static String kept(Pattern shape, String value, String key) {
        return shape.matcher(value).matches() && !sharesKey(value, key) ? value : "";
    }

    // A contiguous 12-character stretch of the key: a whole echo and a single pasted line
    // are caught together, at the price of a possible false positive on a strong coincidence.
    static boolean sharesKey(String text, String key) {
        final int run = 12;
        // A key shorter than 12 characters is matched only whole. An empty key matches nothing,
        // since contains("") would match every text. A 40-character key gives 29 windows.
        if (key.length() < run) {
            return !key.isEmpty() && text.contains(key);
        }
        for (int i = 0; i + run <= key.length(); i++) {
            if (text.contains(key.substring(i, i + run))) {
                return true;
            }
        }
        return false;
    }

    static String safe(String token) {
        // One to 64 letters, digits, underscores or hyphens pass. Anything else, the empty string
        // included, becomes "?".
        return token.matches("[A-Za-z0-9_\\-]{1,64}") ? token : "?";
    }

    // Both forms the field may take: delta-seconds, or an HTTP-date in one of the three
    // historical wire formats. Without a usable value, null.
    static Long retryAfterSeconds(Optional<String> header, long nowMs) {
        if (header.isEmpty()) {
            return null;
        }
        final String value = header.get().trim();
        // At most nine digits, so parseLong cannot overflow. A sign, a fraction or a longer number
        // falls through to the date forms and then to null.
        if (value.matches("\\d{1,9}")) {
            return Long.parseLong(value);
        }
        for (DateTimeFormatter format : HTTP_DATES) {
            try {
                long at = ZonedDateTime.parse(value, format).toInstant().toEpochMilli();
                // Rounds up so the pause never ends before the stated date. For example, 1,500 ms
                // ahead gives (1500 + 999) / 1000 = 2 s. A date already past gives 0, e.g. -5,000
                // ms gives -4, which becomes 0.
                return Math.max(0, (at - nowMs + 999) / 1000);
            } catch (DateTimeParseException ignored) {
            }
        }
        return null;
    }

    private static final List<DateTimeFormatter> HTTP_DATES = List.of(
            DateTimeFormatter.RFC_1123_DATE_TIME,
            DateTimeFormatter.ofPattern("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
            DateTimeFormatter.ofPattern("EEE MMM ppd HH:mm:ss yyyy", Locale.US).withZone(ZoneOffset.UTC));

    // Ends a body that grows past MAX_BODY_BYTES.
    private static final class BodyTooLong extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BodyTooLong() {
            // No stack trace and no suppression: this is only a signal, found again by causedBy.
            super("body too long", null, false, false);
        }
    }

    private static HttpResponse.BodySubscriber<byte[]> capped() {
        return new HttpResponse.BodySubscriber<byte[]>() {

            private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            private final CompletableFuture<byte[]> result = new CompletableFuture<>();
            private Flow.Subscription subscription;

            @Override
            public CompletionStage<byte[]> getBody() {
                return result;
            }

            @Override
            public void onSubscribe(Flow.Subscription s) {
                this.subscription = s;
                // Everything is requested at once. Memory is bounded by the cap in onNext, not by
                // back-pressure.
                s.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(List<ByteBuffer> buffers) {
                // Once the result is settled, further batches land nowhere.
                if (result.isDone()) {
                    return;
                }
                for (ByteBuffer buffer : buffers) {
                    // Checked before copying, so the buffer never exceeds MAX_BODY_BYTES. A body
                    // of exactly 65,536 bytes is still accepted.
                    if (bytes.size() + buffer.remaining() > MAX_BODY_BYTES) {
                        subscription.cancel();
                        result.completeExceptionally(new BodyTooLong());
                        return;
                    }
                    byte[] chunk = new byte[buffer.remaining()];
                    buffer.get(chunk);
                    bytes.write(chunk, 0, chunk.length);
                }
            }

            @Override
            public void onError(Throwable t) {
                result.completeExceptionally(t);
            }

            @Override
            public void onComplete() {
                result.complete(bytes.toByteArray());
            }
        };
    }

    private static final ObjectMapper JSON = new ObjectMapper();
}
