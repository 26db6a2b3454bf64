/*
 * Registers the registration form action with Keycloak and describes it for the admin console: its
 * id, display name, help text, allowed requirements and the five configuration fields that
 * Settings reads back by the same keys. Each created action gets the method reference
 * this::checker rather than a Checker, so the first validation builds the one Checker and every
 * later one reuses it, along with its rate-limit pause state. close() releases that Checker's
 * client only if one was ever built.
 */
package org.dorvetro.keycloak;

import java.util.List;
import java.util.function.Consumer;

import org.jboss.logging.Logger;
import org.keycloak.Config;
import org.keycloak.authentication.FormAction;
import org.keycloak.authentication.FormActionFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

/**
 * Creates one form action per request; the lazily created {@link Checker} lives
 * in a field of the factory and is shared by all of them, including its
 * HttpClient and connection pool.
 */
public final class EmailValidationFormActionFactory implements FormActionFactory {

    public static final String PROVIDER_ID = "email-validation-org";

    private static final Logger LOGGER = Logger.getLogger("org.dorvetro.keycloak");

    /**
     * Volatile so the unlocked read in checker() never sees a Checker that another thread has only
     * partly constructed.
     */
    private volatile Checker checker;
    private final Consumer<String> log;

    /**
     * Passing null defers building the Checker to the first validation; every log line is prefixed
     * with the service name.
     */
    public EmailValidationFormActionFactory() {
        this(null, line -> LOGGER.info("email-validation.org: " + line));
    }

    /** With a given {@link Checker} (null: created on first use) and log sink. */
    EmailValidationFormActionFactory(Checker checker, Consumer<String> log) {
        this.checker = checker;
        this.log = log;
    }

    @Override
    public FormAction create(KeycloakSession session) {
        // The resolver, not the instance: lazily created, see #checker()
        return new EmailValidationFormAction(this::checker, log);
    }

    // Created on first use, not in init().
    private Checker checker() {
        // Reads the field once, so the common path costs one volatile read and returns the very
        // instance it tested.
        Checker current = checker;
        if (current == null) {
            synchronized (this) {
                // Checked again under the lock: two threads that both saw null would otherwise
                // build two Checkers, each with its own client and its own pause after a rate
                // limit.
                if (checker == null) {
                    checker = new Checker();
                }
                current = checker;
            }
        }
        return current;
    }

    @Override
    public void init(Config.Scope config) {
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {
        // Closes the client's connections at shutdown instead of waiting for GC.
        Checker current = checker;
        // Reads the field directly, not through checker(), so shutdown never builds a Checker just
        // to close it. The client is closed only when the runtime's HttpClient implements
        // AutoCloseable; otherwise nothing is done.
        if (current != null && current.client() instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // at shutdown there is no one left who could do something about it
            }
        }
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayType() {
        return "email-validation.org address check";
    }

    @Override
    public String getReferenceCategory() {
        return null;
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    /**
     * Only required or disabled; the action offers no alternative or conditional setting.
     */
    private static final AuthenticationExecutionModel.Requirement[] REQUIREMENT_CHOICES = {
            AuthenticationExecutionModel.Requirement.REQUIRED,
            AuthenticationExecutionModel.Requirement.DISABLED};

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        // A copy, so a caller that writes into the returned array cannot change the shared
        // constant.
        return REQUIREMENT_CHOICES.clone();
    }

    @Override
    public boolean isUserSetupAllowed() {
        return false;
    }

    @Override
    public String getHelpText() {
        // The 6 seconds is CALL_LIMIT_MS, that is CHECK_TIMEOUT_S plus one second; this text must
        // be changed if either changes.
        return "Checks the email address of a new registration with email-validation.org and "
                + "stops the registration when its status is one you chose (default: invalid "
                + "and disposable). If the check cannot be made in 6 "
                + "seconds, or fails in any way, the registration goes on.";
    }

    /**
     * The field names are the Settings constants, so what the console stores is what Settings.from
     * reads. The stop-status options come from Checker.STATUSES, so they offer exactly the
     * statuses that count as a checked answer. Only the API key is marked secret.
     */
    static final List<ProviderConfigProperty> CONFIG_PROPERTIES = List.of(
            property(
                    Settings.API_KEY,
                    "API key",
                    "An email-validation.org API key with the permission \"Validate addresses\" "
                            + "(a daily credit cap is wise), or a vault reference such as "
                            + "${vault.evApiKey}. Keycloak 26.8 and later mask it in the admin "
                            + "console and API; before 26.8 anyone who can view the realm can "
                            + "read it, so use the vault there.",
                    "Password",
                    null,
                    true),
            property(
                    Settings.REGION,
                    "Region",
                    "us: api.email-validation.org. eu: api-eu.email-validation.org "
                            + "(EU data residency). Same keys and credits.",
                    "List",
                    "us",
                    false,
                    "us",
                    "eu"),
            property(
                    Settings.STOP_STATUSES,
                    "Statuses that stop a registration",
                    "Registrations whose address gets one of these statuses are stopped. "
                            + "Nothing chosen: invalid and disposable. Unknown results caused "
                            + "by our side (reason timeout or internal_error) never stop one.",
                    "MultivaluedList",
                    null,
                    false,
                    Checker.STATUSES.toArray(String[]::new)),
            property(
                    Settings.LOG_ONLY,
                    "Log only",
                    "On: every result is only written to the server log and nothing is "
                            + "stopped (to try it first).",
                    "boolean",
                    "false",
                    false),
            property(
                    Settings.DENY_MESSAGE,
                    "Message",
                    "Optional: the message shown under the email field instead of the default "
                            + "ones. A key of your login theme's messages is translated "
                            + "({0} = the address our API suggests, if any).",
                    "String",
                    null,
                    false));

    private static ProviderConfigProperty property(
            String name,
            String label,
            String help,
            String type,
            Object defaultValue,
            boolean secret,
            String... options) {
        // Options are attached only when some are passed, so only Region and the stop statuses get
        // a fixed choice list.
        ProviderConfigProperty property =
                new ProviderConfigProperty(name, label, help, type, defaultValue, secret);
        if (options.length > 0) {
            property.setOptions(List.of(options));
        }
        return property;
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        // The same immutable list for every caller.
        return CONFIG_PROPERTIES;
    }
}
