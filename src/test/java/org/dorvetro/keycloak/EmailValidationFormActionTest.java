/*
 * Drives the registration form action the way Keycloak does, through the factory's
 * create(session).validate(context), with a Checker over two TestApi servers (us and eu), a
 * hand-driven clock and a logger that appends to a list. ValidationContext, the event builder, the
 * vault and the session are Mockito mocks. setUp wires the context to hand back the form map, an
 * AuthenticatorConfigModel holding the mutable config map, the event and the session. A test can
 * therefore change config between submissions and the next validate reads it. Results are read
 * through shown() after a stop or wentOn() after a pass, through the servers' recorded calls and
 * through the log lines.
 */
package org.dorvetro.keycloak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.ws.rs.core.MultivaluedHashMap;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.FormActionFactory;
import org.keycloak.authentication.ValidationContext;
import org.keycloak.events.EventBuilder;
import org.keycloak.http.HttpRequest;
import org.keycloak.models.AuthenticationExecutionModel.Requirement;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.utils.FormMessage;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.vault.VaultStringSecret;
import org.keycloak.vault.VaultTranscriber;
import org.mockito.ArgumentCaptor;

/** The jobs of shared/jobs.md, each through the factory and form action as Keycloak joins them. */
class EmailValidationFormActionTest {

    /**
     * Mixed case, so the tests can check that the key reaches the Bearer header unchanged.
     */
    static final String KEY = "ev_live_5d8Kq2Wm7Rt4Xz9Lp3Vb";

    /**
     * log::add is the factory's log sink, and tests compare the whole list, so every line, and
     * every absent line, counts.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    final AtomicLong clock = new AtomicLong(1_000_000);
    /**
     * Starts with only the API key, so every other setting takes its default until a test puts it.
     */
    final Map<String, String> config = new HashMap<>(Map.of(Settings.API_KEY, KEY));
    final MultivaluedHashMap<String, String> form = new MultivaluedHashMap<>();
    final ValidationContext context = mock(ValidationContext.class);
    /**
     * RETURNS_SELF lets chained event.detail(...) calls return this same mock, so verify sees each
     * detail.
     */
    final EventBuilder event = mock(EventBuilder.class, RETURNS_SELF);
    final VaultTranscriber vault = mock(VaultTranscriber.class);
    final KeycloakSession session = mock(KeycloakSession.class);
    /**
     * New servers for each test, built in setUp and closed in tearDown.
     */
    TestApi us;
    TestApi eu;
    EmailValidationFormActionFactory factory;

    @BeforeEach
    void setUp() throws IOException {
        us = new TestApi();
        eu = new TestApi();
        final Map<String, URI> origins = Map.of("us", us.origin(), "eu", eu.origin());
        // One Checker for all submissions in a test, so a pause set by one submission applies to
        // the next.
        factory = new EmailValidationFormActionFactory(new Checker(origins, clock::get, 2_000), log::add);

        final HttpRequest request = mock(HttpRequest.class);
        // The form returned here is the same map submit fills, and shown() checks that
        // validationError gets this very map.
        when(request.getDecodedFormParameters()).thenReturn(form);
        final AuthenticatorConfigModel model = new AuthenticatorConfigModel();
        model.setConfig(config);
        when(context.getHttpRequest()).thenReturn(request);
        when(context.getAuthenticatorConfig()).thenReturn(model);
        when(context.getEvent()).thenReturn(event);
        when(context.getSession()).thenReturn(session);
        when(session.vault()).thenReturn(vault);
    }

    @AfterEach
    void tearDown() {
        us.close();
        eu.close();
    }

    /**
     * putSingle replaces the previous address, and each call builds a fresh form action from the
     * same factory.
     */
    void submit(String email) {
        form.putSingle("email", email);
        factory.create(session).validate(context);
    }

    /**
     * The values go into the JSON unescaped; the request ID is always req_7Gh2, which the log and
     * event checks rely on.
     */
    void answer(String status, String reason, String didYouMean) {
        us.answer(200, "{\"status\":\"" + status + "\",\"reason\":\"" + reason + "\",\"did_you_mean\":\""
                + didYouMean + "\",\"request_id\":\"req_7Gh2\"}", Map.of());
    }

    /** What the person registering sees under the fields, after a stop. */
    String shown() {
        // Verifies exactly one validationError and the "invalid_registration" error with no
        // success, then renders each message as "field: message [parameters]", one per line.
        @SuppressWarnings("unchecked")
        final ArgumentCaptor<List<FormMessage>> messages = ArgumentCaptor.forClass(List.class);
        verify(context).validationError(same(form), messages.capture());
        verify(context).error("invalid_registration");
        verify(context, never()).success();
        return messages.getValue().stream()
                .map(m -> m.getField() + ": " + m.getMessage()
                        + (m.getParameters() == null ? "" : " " + Arrays.toString(m.getParameters())))
                .collect(Collectors.joining("\n"));
    }

    /**
     * clearInvocations lets the next submission's verify count from zero; without it a second
     * success would fail the times(1) check.
     */
    void wentOn() {
        verify(context).success();
        verify(context, never()).validationError(any(), any());
        clearInvocations(context);
    }

    @Test
    void offersTheStepToTheAdmin() {
        // Looks the factory up through ServiceLoader, as Keycloak finds providers, so it has to be
        // listed as a FormActionFactory service.
        final FormActionFactory found = ServiceLoader.load(FormActionFactory.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(f -> "email-validation-org".equals(f.getId()))
                .findFirst().orElseThrow();
        assertEquals("email-validation.org address check", found.getDisplayType());
        assertTrue(found.getHelpText().contains("the registration goes on"));
        assertEquals(List.of(Requirement.REQUIRED, Requirement.DISABLED),
                List.of(found.getRequirementChoices()));
        final Map<String, ProviderConfigProperty> settings = found.getConfigProperties().stream()
                .collect(Collectors.toMap(ProviderConfigProperty::getName, p -> p));
        // The order of the settings is asserted, so reordering them breaks this test.
        assertEquals(List.of("ev.api.key", "ev.region", "ev.stop.statuses", "ev.log.only", "ev.deny.message"),
                found.getConfigProperties().stream().map(ProviderConfigProperty::getName).toList());
        assertTrue(settings.get("ev.api.key").isSecret());
        assertEquals(List.of("us", "eu"), settings.get("ev.region").getOptions());
        // A MultivaluedList is saved with "##" between values, the form stopList reads in
        // CheckerTest.
        assertEquals("MultivaluedList", settings.get("ev.stop.statuses").getType());
        assertEquals(List.of("valid", "invalid", "catch_all", "unknown", "disposable"),
                settings.get("ev.stop.statuses").getOptions());
    }

    @Test
    void stopsARegistrationWhoseAddressGetsAChosenStatus() {
        answer("invalid", "no_such_domain", "ann@example.com");
        // The spaces are trimmed before sending, as the recorded body shows.
        submit(" ann@exampel.com ");

        // With no message set, the suggestion is appended to the default text instead of being
        // passed as a parameter.
        assertEquals("email: " + EmailValidationFormAction.MESSAGE_INVALID
                + " Did you mean ann@example.com?", shown());
        // The body carries the address and a timeout of 5.
        assertEquals(List.of("Bearer " + KEY + " {\"email\":\"ann@exampel.com\",\"timeout\":5}"), us.calls);
        verify(event).detail("ev_status", "invalid");
        verify(event).detail("ev_reason", "no_such_domain");
        verify(event).detail("ev_request_id", "req_7Gh2");
        // Only a stop writes a log line here; the passes in the next test leave the log empty.
        assertEquals(List.of("checked: invalid (reason no_such_domain, request req_7Gh2); registration stopped"),
                log);
    }

    @Test
    void letsARegistrationGoOnWhenTheStatusIsNotOneToStop() {
        // catch_all is not among the default stop statuses (invalid, disposable), so this passes.
        answer("catch_all", "accepts_all_addresses", "");
        submit("ann@example.net");
        wentOn();

        // unknown is now a stop status, yet the timeout and internal_error answers below still
        // pass.
        config.put(Settings.STOP_STATUSES, "unknown");
        answer("unknown", "timeout", "");
        submit("ann@slow.example");
        wentOn();
        answer("unknown", "internal_error", "");
        submit("ann@slow.example");
        wentOn();
        assertEquals(List.of(), log);

        // An unknown for a reason on the mail server's side is the address's own.
        answer("unknown", "no_answer_from_mail_server", "");
        submit("ann@slow.example");
        assertEquals("email: " + EmailValidationFormAction.MESSAGE_OTHER, shown());
    }

    @Test
    void stopsTheStatusesTheAdminChose() {
        // The unknown entry is dropped, and its note is added to the same log line as the stop.
        config.put(Settings.STOP_STATUSES, "catch_all##nonsense");
        answer("catch_all", "accepts_all_addresses", "");
        submit("ann@example.net");

        assertEquals("email: " + EmailValidationFormAction.MESSAGE_OTHER, shown());
        assertEquals(List.of("checked: catch_all (reason accepts_all_addresses, request req_7Gh2); "
                + "registration stopped; stop statuses: left out nonsense (not a status)"), log);
    }

    @Test
    void showsTheAdminsOwnMessageWithTheSuggestion() {
        // An admin's message replaces the default text, and the suggestion becomes its parameter
        // instead of being appended.
        config.put(Settings.DENY_MESSAGE, "evAddressRefused");
        answer("invalid", "no_such_domain", "ann@example.com");
        submit("ann@exampel.com");

        assertEquals("email: evAddressRefused [ann@example.com]", shown());
    }

    @Test
    void logOnlyStopsNothing() {
        // The log line names the status and that nothing was stopped.
        config.put(Settings.LOG_ONLY, "true");
        answer("disposable", "disposable_domain", "");
        submit("ann@throwaway.example");

        wentOn();
        assertEquals(List.of("checked: disposable (reason disposable_domain, request req_7Gh2); "
                + "log only, nothing is stopped"), log);
    }

    @Test
    void euSendsTheCheckToTheEuRegion() {
        // Only the eu server is called; the us server stays untouched.
        config.put(Settings.REGION, "eu");
        eu.answer(200, "{\"status\":\"valid\",\"reason\":\"mailbox_exists\"}", Map.of());
        submit("ann@example.com");

        wentOn();
        assertEquals(1, eu.calls.size());
        assertEquals(List.of(), us.calls);
    }

    @Test
    void readsTheKeyFromTheRealmVault() {
        // The whole "${vault...}" string is passed to the vault, and the secret it returns is
        // trimmed of the space and newline.
        config.put(Settings.API_KEY, "${vault.evApiKey}");
        final VaultStringSecret secret = mock(VaultStringSecret.class);
        when(secret.get()).thenReturn(Optional.of(" " + KEY + "\n"));
        when(vault.getStringSecret("${vault.evApiKey}")).thenReturn(secret);
        answer("valid", "mailbox_exists", "");
        submit("ann@example.com");

        wentOn();
        assertTrue(us.calls.get(0).startsWith("Bearer " + KEY + " {"));
        // The vault secret must be closed after use.
        verify(secret).close();
    }

    @Test
    void sendsNothingWithoutAUsableKey() {
        final VaultStringSecret missing = mock(VaultStringSecret.class);
        when(missing.get()).thenReturn(Optional.empty());
        when(vault.getStringSecret(any())).thenReturn(missing);
        // In turn: a vault entry that is empty, no key, a key with spaces and a masked key. Each
        // passes without a call and adds one log line, and the masked key gets its own wording.
        for (String key : List.of("${vault.nothing}", "", "ev live key", "**********")) {
            config.put(Settings.API_KEY, key);
            submit("ann@example.com");
            wentOn();
        }
        assertEquals(List.of(), us.calls);
        assertEquals(List.of(
                "not checked: the API key is missing, or its vault entry is",
                "not checked: the API key is missing, or its vault entry is",
                "not checked: the API key is missing, or its vault entry is",
                "not checked: the API key is masked (**********, e.g. from a partial export): enter it again"),
                log);
    }

    @Test
    void failsOpenWhenTheCheckCannotBeMade() {
        // A 401 lets the registration go on and logs the error code and request ID from the body.
        us.answer(401, "{\"error\":{\"code\":\"invalid_key\",\"request_id\":\"req_9Xc\"}}", Map.of());
        submit("ann@example.com");
        wentOn();
        // A status outside the known five is treated as unexpected_response.
        us.answer(200, "{\"status\":\"deliverable\"}", Map.of());
        submit("ann@example.com");
        wentOn();
        // An exception while reading the config still ends in success, and only the exception's
        // class name is logged.
        when(context.getAuthenticatorConfig()).thenThrow(new IllegalStateException("broken"));
        submit("ann@example.com");
        wentOn();
        // A blank value, a value with no @ and a 322-character address reach neither the server
        // nor the log.
        for (String never : List.of(" ", "ann.example.com", "a".repeat(310) + "@example.com")) {
            submit(never);
            wentOn();
        }
        // Only the 401 and "deliverable" submissions reached the server.
        assertEquals(2, us.calls.size());
        assertEquals(List.of(
                "not checked: HTTP 401, invalid_key, request req_9Xc; the registration goes on",
                "not checked: HTTP 200, unexpected_response; the registration goes on",
                "not checked: unexpected error (IllegalStateException); the registration goes on"), log);
    }

    @Test
    void pausesCallsAfterARateLimit() {
        us.answer(429, "{\"error\":{\"code\":\"rate_limited\"}}", Map.of("Retry-After", "120"));
        submit("ann@example.com");
        wentOn();
        // 119 s into a Retry-After of 120 s, the next submission is still paused and passes
        // without a call.
        clock.addAndGet(119_000);
        submit("ann@example.com");
        wentOn();
        assertEquals(1, us.calls.size());
        assertEquals(List.of(
                "not checked: rate limited (HTTP 429, rate_limited); the registration goes on",
                "not checked: paused after a rate limit; the registration goes on"), log);

        // At 120 s the pause is over and the call goes out.
        clock.addAndGet(1_000);
        submit("ann@example.com");
        assertEquals(2, us.calls.size());
    }
}
