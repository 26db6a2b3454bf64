package org.dorvetro.keycloak;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.keycloak.authentication.FormAction;
import org.keycloak.authentication.FormContext;
import org.keycloak.authentication.ValidationContext;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.FormMessage;
import org.keycloak.vault.VaultStringSecret;

/**
 * Validates a freshly submitted registration against email-validation.org. The
 * whole flow lies in {@link #validate(ValidationContext)}; the other members
 * Keycloak requires of every FormAction are left empty.
 */
final class EmailValidationFormAction implements FormAction {

    static final String EMAIL_FIELD = "email";

    // Default messages shown under the email field.
    static final String MESSAGE_INVALID =
            "This email address cannot receive email. Please check it or use another address.";
    static final String MESSAGE_DISPOSABLE =
            "Please register with a permanent email address, not a disposable one.";
    static final String MESSAGE_OTHER = "Please register with a different email address.";

    private final Supplier<Checker> checker;
    private final Consumer<String> log;

    EmailValidationFormAction(Supplier<Checker> checker, Consumer<String> log) {
        this.checker = checker;
        this.log = log;
    }

    @Override
    public void validate(ValidationContext context) {
        // Fail open: whatever breaks here must not lock anyone out; the registration
        // goes on and the error is logged.
        try {
            final MultivaluedMap<String, String> formData =
                    context.getHttpRequest().getDecodedFormParameters();
            final List<FormMessage> refusal = verdict(context, formData);
            if (refusal != null) {
                context.error("invalid_registration");
                // The form data is passed back so the page is shown again filled in. The return
                // skips success().
                context.validationError(formData, refusal);
                return;
            }
        } catch (RuntimeException | LinkageError e) {
            log.accept("not checked: unexpected error (" + e.getClass().getSimpleName()
                    + "); the registration goes on");
        }
        context.success();
    }

    /** Null when the registration may go on: no usable address, log-only mode,
     *  unchecked, or the status is not one of those to stop. */
    private List<FormMessage> verdict(ValidationContext context,
                                      MultivaluedMap<String, String> formData) {
        String email = formData == null ? null : formData.getFirst(EMAIL_FIELD);
        email = email == null ? "" : email.trim();
        // A blank value, one without "@", or one longer than 320 characters is never sent. The
        // registration goes on without a call.
        if (email.isEmpty() || !email.contains("@") || email.length() > 320) {
            return null; // a validator's business; this one does not say anything
        }

        AuthenticatorConfigModel model = context.getAuthenticatorConfig();
        Map<String, String> config = model == null ? null : model.getConfig();
        final Settings settings = Settings.from(config);
        final List<String> notes = new ArrayList<>(settings.notes());

        // A masked value written back (e.g. by a partial export) is not a key:
        // no call, say so, the registration goes on.
        if (settings.apiKey().matches("\\*+")) {
            say("not checked: the API key is masked (**********, e.g. from a partial export): enter it again",
                    notes);
            return null;
        }

        final String apiKey = resolveKey(context.getSession(), settings.apiKey());
        if (apiKey == null) {
            say("not checked: the API key is missing, or its vault entry is", notes);
            return null;
        }

        final Checker.Outcome result = checker.get().check(email, apiKey, settings.region());

        if (!result.checked()) {
            say("not checked: " + result.note() + "; the registration goes on", notes);
            return null;
        }

        // Status, reason and request ID on the Keycloak event, so one event can be
        // traced to the API log. The address itself is not stored there.
        context.getEvent()
                .detail("ev_status", result.status())
                .detail("ev_reason", Checker.safe(orNone(result.reason())))
                .detail("ev_request_id", Checker.safe(orNone(result.requestId())));

        // In the log line too, so log-only mode shows everything upfront.
        final String seen = "checked: " + result.status()
                + " (reason " + Checker.safe(orNone(result.reason()))
                + ", request " + Checker.safe(orNone(result.requestId())) + ")";

        // Log-only is decided before the stop list, so in that mode every checked result is logged
        // and nothing stops.
        if (settings.logOnly()) {
            say(seen + "; log only, nothing is stopped", notes);
            return null;
        }
        if (!settings.stop().contains(result.status())) {
            return quiet(notes);
        }
        // Reached only when the status is one to stop. An "unknown" caused on the API's side is
        // still let through.
        if ("unknown".equals(result.status())
                && Checker.OUR_SIDE_REASONS.contains(result.reason())) {
            // The API could not check: that is our problem, not the person registering's.
            return quiet(notes);
        }
        say(seen + "; registration stopped", notes);
        return List.of(message(settings.denyMessage(), result));
    }

    static FormMessage message(String custom, Checker.Outcome result) {
        if (!custom.isEmpty()) {
            // The suggestion is passed as parameter {0} of a theme message. It may be "".
            return new FormMessage(EMAIL_FIELD, custom, result.didYouMean());
        }
        String text = switch (result.status()) {
            case "invalid" -> MESSAGE_INVALID;
            case "disposable" -> MESSAGE_DISPOSABLE;
            default -> MESSAGE_OTHER;
        };
        // A suggestion is added only to the default message for "invalid".
        if ("invalid".equals(result.status()) && !result.didYouMean().isEmpty()) {
            text += " Did you mean " + result.didYouMean() + "?";
        }
        return new FormMessage(EMAIL_FIELD, text);
    }

    /** Resolves the configured API key: a plain value, or a {@code ${vault.<alias>}}
     *  reference read from the realm vault. {@code null} means that no request can
     *  be sent: an empty value, an empty vault entry, or a key with whitespace. */
    static String resolveKey(KeycloakSession session, String configured) {
        if (configured.isEmpty()) {
            return null;
        }
        String key = configured;
        if (configured.startsWith("${vault.")) {
            // The secret is closed when leaving this block.
            try (VaultStringSecret secret = session.vault().getStringSecret(configured)) {
                // A missing vault entry becomes "", which is then rejected as null.
                key = secret.get().orElse("").trim();
            }
        }
        // Whitespace anywhere in the key gives null, because the key would go into the
        // Authorization header.
        return key.isEmpty() || key.chars().anyMatch(Character::isWhitespace) ? null : key;
    }

    /**
     * Logs only when the configuration left notes. A plain pass adds nothing to the log.
     */
    private List<FormMessage> quiet(List<String> notes) {
        if (!notes.isEmpty()) {
            log.accept(String.join("; ", notes));
        }
        return null;
    }

    private void say(String outcome, List<String> notes) {
        final List<String> parts = new ArrayList<>();
        parts.add(outcome);
        parts.addAll(notes);
        log.accept(String.join("; ", parts));
    }

    private static String orNone(String value) {
        return value == null || value.isEmpty() ? "none" : value;
    }

    // Keycloak contract, left empty.
    @Override
    public void success(FormContext context) { }

    @Override
    public void buildPage(FormContext context, LoginFormsProvider form) { }

    @Override
    public boolean requiresUser() {
        return false;
    }

    @Override
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
        return true;
    }

    @Override
    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) { }

    @Override
    public void close() { }
}
