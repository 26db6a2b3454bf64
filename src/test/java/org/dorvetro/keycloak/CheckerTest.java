/*
 * Tests a Checker against a local TestApi, with a counter standing in for the clock so pauses are
 * driven by hand and not by real time. Each test sets the canned answer with api.answer and then
 * calls check(), which always sends the same address and key to the "us" region. The expected
 * Outcome or note string pins down what the Checker may keep from the API's answer. JUnit builds a
 * new instance for each test method, so each test gets its own clock, server and Checker, and
 * tearDown closes the server.
 */
package org.dorvetro.keycloak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: what the API's answers may carry, the pause, the one deadline. */
class CheckerTest {

    /**
     * The tests plant a slice of this key in answers and expect it never to come back in an
     * Outcome.
     */
    static final String KEY = "ev_live_5d8kq2wm7rt4xz9lp3vb";

    /**
     * Time in milliseconds as the Checker sees it; tests move it with addAndGet to step across
     * pause windows.
     */
    final AtomicLong clock = new AtomicLong(1_000_000);
    final TestApi api = new TestApi();
    /**
     * The last argument is the one deadline the slow-answer test treats as 1 s.
     */
    final Checker checker = new Checker(Map.of("us", api.origin()), clock::get, 1_000);

    /**
     * Declares IOException because creating the TestApi binds a server socket, which can fail.
     */
    CheckerTest() throws IOException {
    }

    @AfterEach
    void tearDown() {
        api.close();
    }

    Checker.Outcome check() {
        return checker.check("ann@example.com", KEY, "us");
    }

    @Test
    void keepsApiValuesOnlyInTheirShapeAndFreeOfTheKey() {
        // Twelve characters from the middle of the key, so a match can only come from the key
        // itself.
        final String piece = KEY.substring(8, 20);
        api.answer(200, "{\"status\":\"invalid\",\"reason\":\"Bad Reason\",\"request_id\":\"req_" + piece
                + "\",\"did_you_mean\":\"example.com\"}", Map.of());
        // Outcome fields run status, reason, suggestion, request ID, note. The capitalised reason,
        // the request ID that carries the key slice and the suggestion without an @ all come back
        // as empty strings.
        assertEquals(new Checker.Outcome("invalid", "", "", "", null), check());

        api.answer(200, "{\"status\":\"invalid\",\"reason\":\"no_such_domain\",\"request_id\":\"req_1\","
                + "\"did_you_mean\":\"" + piece + "@example.com\"}", Map.of());
        // The well-formed reason and request ID are kept, while the suggestion is emptied because
        // it holds the key slice.
        assertEquals(new Checker.Outcome("invalid", "no_such_domain", "", "req_1", null), check());

        // An error code that echoes the key is dropped; the request ID then comes from the header.
        api.answer(401, "{\"error\":{\"code\":\"key_" + piece + "\"}}",
                Map.of("x-request-id", "req_2"));
        assertEquals("HTTP 401, unexpected_response, request req_2", check().note());
        // A body that is not JSON still gives the status and unexpected_response, with no request
        // part since no header names one.
        api.answer(502, "<html>Bad gateway</html>", Map.of());
        assertEquals("HTTP 502, unexpected_response", check().note());
    }

    @Test
    void readsTheThreeRetryAfterDateForms() {
        // The Retry-After dates below lie 90 s after this instant, or an hour before it.
        final long now = Instant.parse("2026-12-16T10:00:00Z").toEpochMilli();
        // Delta-seconds are trimmed before being read.
        assertEquals(120L, Checker.retryAfterSeconds(Optional.of(" 120 "), now));
        // The next three lines use the three HTTP-date forms: IMF-fixdate, the obsolete
        // two-digit-year form and asctime.
        assertEquals(90L, Checker.retryAfterSeconds(Optional.of("Wed, 16 Dec 2026 10:01:30 GMT"), now));
        assertEquals(90L, Checker.retryAfterSeconds(Optional.of("Wednesday, 16-Dec-26 10:01:30 GMT"), now));
        assertEquals(90L, Checker.retryAfterSeconds(Optional.of("Wed Dec 16 10:01:30 2026"), now));
        // A date already past gives 0 rather than a negative wait.
        assertEquals(0L, Checker.retryAfterSeconds(Optional.of("Wed, 16 Dec 2026 09:00:00 GMT"), now));
        // Negative seconds and an absent header both give null, not 0.
        assertNull(Checker.retryAfterSeconds(Optional.of("-5"), now));
        assertNull(Checker.retryAfterSeconds(Optional.empty(), now));
    }

    @Test
    void pausesForA429OrA503ButNotForTheDailyCap() {
        // A 429 for the daily cap is reported plainly and starts no pause, unlike the 503 that
        // follows.
        api.answer(429, "{\"error\":{\"code\":\"key_daily_cap\"}}", Map.of());
        assertEquals("HTTP 429, key_daily_cap", check().note());
        api.answer(503, "{}", Map.of());
        assertEquals("rate limited (HTTP 503, unexpected_response)", check().note());
        // Both calls reached the server, which shows the cap answer did not pause the next one.
        assertEquals(2, api.calls.size());

        // No Retry-After: 30 s.
        clock.addAndGet(29_999);
        // 29,999 ms after the 503 with no Retry-After, the Checker is still paused, so the default
        // pause is 30 s.
        assertEquals("paused after a rate limit", check().note());
        // At exactly 30 s the pause ends and this check goes out.
        clock.addAndGet(1);
        // Asks for an hour, in IMF-fixdate form.
        api.answer(429, "{}", Map.of("Retry-After", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(clock.get() + 3_600_000).atOffset(ZoneOffset.UTC))));
        check();
        assertEquals(3, api.calls.size());

        // An hour asked for: at most 300 s.
        clock.addAndGet(300_000);
        api.answer(200, "{\"status\":\"valid\"}", Map.of());
        assertEquals("valid", check().status());
    }

    @Test
    void anAnswerThatIsTooLongOrTooSlowIsNotChecked() {
        // A reason of 64 KiB pushes the body past the answer size limit.
        api.answer(200, "{\"status\":\"valid\",\"reason\":\"" + "x".repeat(64 * 1024) + "\"}", Map.of());
        assertEquals("an answer that is not ours (too long)", check().note());

        // The headers come at once, the body not within the one deadline of 1 s.
        api.answer(200, "{\"status\":\"valid\"}", Map.of());
        // TestApi sends the headers and the first byte, then waits 1.5 s before the rest.
        api.stallMs = 1_500;
        final long started = System.nanoTime();
        assertEquals("no answer from the API in time (not retried)", check().note());
        // Finishing in under 1.4 s shows the deadline covers reading the body, not only the
        // headers, and that nothing is retried.
        assertTrue(System.nanoTime() - started < 1_400_000_000L);
    }

    @Test
    void readsTheStopStatusesAsSavedOrTyped() {
        final List<String> notes = new ArrayList<>();
        // Both the saved "##" form of a multivalued setting and typed commas are read.
        assertEquals(List.of("unknown", "catch_all"), Settings.stopList("unknown##catch_all", notes));
        // Entries are trimmed and lower-cased, and blanks and repeats are dropped in order of
        // first appearance.
        assertEquals(List.of("disposable", "valid"), Settings.stopList(" Disposable, valid,,disposable ", notes));
        assertEquals(List.of(), notes);
        // Blank input falls back to the default without a note, because the notes list is still
        // checked below.
        assertEquals(Settings.DEFAULT_STOP, Settings.stopList(" ", notes));
        // Every entry is rejected here, so the default applies and two notes are added; the
        // tag-like entry shows as ? in the note.
        assertEquals(Settings.DEFAULT_STOP, Settings.stopList("bad, <script>", notes));
        assertEquals(List.of("stop statuses: left out bad, ? (not a status)",
                "stop statuses name no status: the default invalid, disposable applies"), notes);
    }
}
