package org.dorvetro.keycloak;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The behavior of one rule, read out of the configuration. Nothing chosen as
 * stopping statuses means the default: invalid and disposable.
 *
 * @param apiKey the field verbatim, {@code ${vault...}} reference
 *               included; it is resolved later
 * @param notes  what the configuration could or could not decide, for the log line
 */
record Settings(String apiKey, String region, List<String> stop, boolean logOnly,
                String denyMessage, List<String> notes) {

    static final String API_KEY = "ev.api.key";
    static final String REGION = "ev.region";
    static final String STOP_STATUSES = "ev.stop.statuses";
    static final String LOG_ONLY = "ev.log.only";
    static final String DENY_MESSAGE = "ev.deny.message";

    static final List<String> DEFAULT_STOP = List.of("invalid", "disposable");
    // Separators between statuses: "##" or a comma.
    static final String DELIMITERS = "##|,";

    static Settings from(Map<String, String> config) {
        final Map<String, String> c = config == null ? Map.of() : config;
        final List<String> notes = new ArrayList<>();

        return new Settings(
                trim(c.get(API_KEY)),
                "eu".equalsIgnoreCase(trim(c.get(REGION))) ? "eu" : "us",
                stopList(c.get(STOP_STATUSES), notes),
                "true".equalsIgnoreCase(trim(c.get(LOG_ONLY))),
                trim(c.get(DENY_MESSAGE)),
                List.copyOf(notes));
    }

    static List<String> stopList(String value, List<String> notes) {
        if (value == null || value.isBlank()) {
            return DEFAULT_STOP;
        }

        // Drops duplicates and keeps the first order given.
        final Set<String> known = new LinkedHashSet<>();
        final List<String> unknown = new ArrayList<>();
        for (String part : value.split(DELIMITERS)) {
            final String name = part.trim().toLowerCase(Locale.ROOT);
            if (name.isEmpty()) {
                continue;
            }
            if (Checker.STATUSES.contains(name)) {
                known.add(name);
            } else {
                // Passed through safe() because the note goes to the log.
                unknown.add(Checker.safe(name));
            }
        }
        if (!unknown.isEmpty()) {
            notes.add("stop statuses: left out " + String.join(", ", unknown) + " (not a status)");
        }
        if (known.isEmpty()) {
            notes.add("stop statuses name no status: the default invalid, disposable applies");
            return DEFAULT_STOP;
        }
        return List.copyOf(known);
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
