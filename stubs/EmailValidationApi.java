// A stand-in for the email-validation.org API (the paid service this machine cannot reach), JDK
// only: java stubs/EmailValidationApi.java --keystore FILE.p12 --password PW [options].
// It serves only what the provider calls, POST /v1/validate, over HTTPS for both host names, and
// works each answer out from the address, stubs/api-keys.txt and stubs/domains.txt.
//
// Options: --port N (443), --keys FILE (stubs/api-keys.txt), --domains FILE (stubs/domains.txt),
// --per-minute N (600 requests a key a minute), --daily-cap N (100000 requests a key a UTC day).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EmailValidationApi {

    /** One row of domains.txt: how the domain's mail server behaves. */
    record Domain(String kind, Set<String> mailboxes) { }

    static final Pattern EMAIL_FIELD = Pattern.compile("\"email\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    static final Pattern TIMEOUT_FIELD = Pattern.compile("\"timeout\"\\s*:\\s*(\\d{1,3})");
    static final Pattern SYNTAX = Pattern.compile(
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");
    static final SecureRandom RANDOM = new SecureRandom();

    final Set<String> keys;
    final Map<String, Domain> domains;
    final int perMinute;
    final int dailyCap;
    // Per key: the times of its requests in the last minute, and its count for the day.
    final Map<String, ArrayDeque<Long>> minute = new HashMap<>();
    final Map<String, Map.Entry<LocalDate, Integer>> daily = new HashMap<>();

    EmailValidationApi(Set<String> keys, Map<String, Domain> domains, int perMinute, int dailyCap) {
        this.keys = keys;
        this.domains = domains;
        this.perMinute = perMinute;
        this.dailyCap = dailyCap;
    }

    public static void main(String[] args) throws Exception {
        final Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opt.put(args[i], args[i + 1]);
        }
        final EmailValidationApi api = new EmailValidationApi(
                new HashSet<>(lines(opt.getOrDefault("--keys", "stubs/api-keys.txt"))),
                readDomains(opt.getOrDefault("--domains", "stubs/domains.txt")),
                Integer.parseInt(opt.getOrDefault("--per-minute", "600")),
                Integer.parseInt(opt.getOrDefault("--daily-cap", "100000")));

        final char[] password = opt.get("--password").toCharArray();
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(opt.get("--keystore"))) {
            store.load(in, password);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(store, password);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        final int port = Integer.parseInt(opt.getOrDefault("--port", "443"));
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", api::handle);
        // A domain that does not answer holds its request for the timeout: one thread each.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("email-validation.org stand-in on https://127.0.0.1:" + port + ", "
                + api.keys.size() + " keys, " + api.domains.size() + " domains");
    }

    static List<String> lines(String file) throws IOException {
        return Files.readAllLines(Path.of(file)).stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .toList();
    }

    // domains.txt: a domain, then its kind (mailboxes, catch_all, disposable or silent), then
    // for "mailboxes" the local parts that exist.
    static Map<String, Domain> readDomains(String file) throws IOException {
        final Map<String, Domain> domains = new LinkedHashMap<>();
        for (String line : lines(file)) {
            final List<String> words = List.of(line.toLowerCase(Locale.ROOT).split("\\s+"));
            domains.put(words.get(0), new Domain(words.get(1), Set.copyOf(words.subList(2, words.size()))));
        }
        return domains;
    }

    void handle(HttpExchange exchange) throws IOException {
        final String requestId = requestId();
        final String host = exchange.getRequestHeaders().getFirst("Host");
        try (exchange) {
            final byte[] raw = exchange.getRequestBody().readNBytes(16 * 1024);
            final String body = new String(raw, StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())
                    || !"/v1/validate".equals(exchange.getRequestURI().getPath())) {
                error(exchange, host, requestId, 404, "not_found", "No such endpoint.", null);
                return;
            }
            final String auth = exchange.getRequestHeaders().getFirst("Authorization");
            final String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (!keys.contains(key)) {
                error(exchange, host, requestId, 401, "invalid_key", "The API key is not valid.", null);
                return;
            }
            // An escaped character is one no address may hold: the syntax check turns it down.
            final Matcher email = EMAIL_FIELD.matcher(body);
            if (!email.find()) {
                error(exchange, host, requestId, 400, "bad_request", "The body needs an email string.", null);
                return;
            }
            final String limited = admit(key);
            if (limited != null) {
                final boolean capped = limited.isEmpty();
                error(exchange, host, requestId, 429, capped ? "key_daily_cap" : "rate_limited",
                        capped ? "The key's daily cap is reached." : "Too many requests.",
                        capped ? null : limited);
                return;
            }
            final Matcher timeout = TIMEOUT_FIELD.matcher(body);
            final int timeoutS = timeout.find() ? Integer.parseInt(timeout.group(1)) : 10;
            final String[] result = validate(email.group(1), timeoutS);
            final StringBuilder json = new StringBuilder("{\"status\":\"").append(result[0])
                    .append("\",\"reason\":\"").append(result[1]).append('"');
            if (result[2] != null) {
                json.append(",\"did_you_mean\":\"").append(result[2]).append('"');
            }
            json.append(",\"request_id\":\"").append(requestId).append("\"}");
            send(exchange, 200, json.toString(), requestId, null);
            log(host, result[0] + " (" + result[1] + ")", requestId);
        }
    }

    /** Null when the key may make this request; "" when its daily cap is reached; otherwise the
     *  seconds until its minute window frees. */
    synchronized String admit(String key) {
        final long now = System.currentTimeMillis();
        final LocalDate today = LocalDate.now(ZoneOffset.UTC);
        Map.Entry<LocalDate, Integer> day = daily.get(key);
        if (day == null || !day.getKey().equals(today)) {
            day = Map.entry(today, 0);
        }
        if (day.getValue() >= dailyCap) {
            return "";
        }
        final ArrayDeque<Long> window = minute.computeIfAbsent(key, k -> new ArrayDeque<>());
        while (!window.isEmpty() && window.peekFirst() <= now - 60_000) {
            window.pollFirst();
        }
        if (window.size() >= perMinute) {
            return String.valueOf(Math.max(1, (window.peekFirst() + 60_000 - now + 999) / 1000));
        }
        window.addLast(now);
        daily.put(key, Map.entry(today, day.getValue() + 1));
        return null;
    }

    /** Status, reason and suggestion (or null) for one address. */
    String[] validate(String email, int timeoutS) {
        if (!SYNTAX.matcher(email).matches() || email.length() > 254) {
            return new String[] {"invalid", "bad_syntax", null};
        }
        final int at = email.lastIndexOf('@');
        final String local = email.substring(0, at);
        final String domainName = email.substring(at + 1).toLowerCase(Locale.ROOT);
        final Domain domain = domains.get(domainName);
        if (domain == null) {
            return new String[] {"invalid", "no_such_domain", suggestion(local, domainName)};
        }
        switch (domain.kind()) {
            case "disposable":
                return new String[] {"disposable", "disposable_domain", null};
            case "catch_all":
                return new String[] {"catch_all", "accepts_all_addresses", null};
            case "silent":
                // The mail server never answers: the check gives up after the request's timeout.
                try {
                    Thread.sleep(Math.min(timeoutS, 60) * 1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return new String[] {"unknown", "timeout", null};
            default:
                return domain.mailboxes().contains(local.toLowerCase(Locale.ROOT))
                        ? new String[] {"valid", "mailbox_exists", null}
                        : new String[] {"invalid", "no_such_mailbox", null};
        }
    }

    /** The same local part at a known mail domain one typo away, or null. */
    String suggestion(String local, String domainName) {
        for (Map.Entry<String, Domain> known : domains.entrySet()) {
            final String kind = known.getValue().kind();
            if ((kind.equals("mailboxes") || kind.equals("catch_all"))
                    && oneTypo(domainName, known.getKey())) {
                return local + "@" + known.getKey();
            }
        }
        return null;
    }

    /** One letter inserted, dropped or changed, or two neighbours swapped. */
    static boolean oneTypo(String a, String b) {
        if (a.length() < b.length()) {
            return oneTypo(b, a);
        }
        int i = 0;
        while (i < b.length() && a.charAt(i) == b.charAt(i)) {
            i++;
        }
        if (i == b.length()) {
            return a.length() == b.length() + 1;
        }
        if (a.length() == b.length() + 1) {
            return a.substring(i + 1).equals(b.substring(i));
        }
        if (a.length() != b.length()) {
            return false;
        }
        return a.substring(i + 1).equals(b.substring(i + 1))
                || (i + 1 < a.length() && a.charAt(i) == b.charAt(i + 1) && a.charAt(i + 1) == b.charAt(i)
                        && a.substring(i + 2).equals(b.substring(i + 2)));
    }

    void error(HttpExchange exchange, String host, String requestId, int code, String errorCode,
               String message, String retryAfter) throws IOException {
        send(exchange, code, "{\"error\":{\"code\":\"" + errorCode + "\",\"message\":\"" + message
                + "\",\"request_id\":\"" + requestId + "\"}}", requestId, retryAfter);
        log(host, code + " " + errorCode, requestId);
    }

    static void send(HttpExchange exchange, int code, String json, String requestId, String retryAfter)
            throws IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("x-request-id", requestId);
        if (retryAfter != null) {
            exchange.getResponseHeaders().set("Retry-After", retryAfter);
        }
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    static void log(String host, String given, String requestId) {
        System.out.println("Host " + host + ": " + given + ", " + requestId);
    }

    static String requestId() {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        final StringBuilder id = new StringBuilder("req_");
        for (int i = 0; i < 20; i++) {
            id.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return id.toString();
    }
}
