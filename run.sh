#!/usr/bin/env bash
# Starts Keycloak 26.7.4 with this provider in providers/, against the stand-in of the
# email-validation.org API in stubs/ (on 127.0.0.1:443, so this needs root). Admin console:
# http://localhost:8080 (admin/admin unless KC_BOOTSTRAP_ADMIN_USERNAME/_PASSWORD are set).
# Stand-in limits: EV_PER_MINUTE and EV_DAILY_CAP (requests a key a minute, a key a day).
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
kc_version=26.7.4
kc=target/keycloak-$kc_version
jar=target/email-validation-keycloak-1.0.0.jar

[ -f "$jar" ] || mvn -B -q -DskipTests package
if [ ! -d "$kc" ]; then
    mvn -B -q dependency:copy -Dartifact=org.keycloak:keycloak-quarkus-dist:$kc_version:zip \
        -DoutputDirectory=target
    unzip -q -o "target/keycloak-quarkus-dist-$kc_version.zip" -d target
fi
cp "$jar" "$kc/providers/"

# A certificate for both API host names, made once; Keycloak trusts its PEM.
mkdir -p target/stub target/vault
if [ ! -f target/stub/api.p12 ]; then
    keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=api.email-validation.org \
        -ext SAN=dns:api.email-validation.org,dns:api-eu.email-validation.org \
        -keystore target/stub/api.p12 -storetype PKCS12 -storepass changeit -noprompt
    keytool -exportcert -rfc -alias api -keystore target/stub/api.p12 -storepass changeit \
        -file target/stub/api.pem
fi

# Replaces all name lookup in Keycloak's JVM: the API names point at this machine.
printf '127.0.0.1 localhost %s api.email-validation.org api-eu.email-validation.org\n::1 localhost\n' \
    "$(hostname)" > target/hosts

java stubs/EmailValidationApi.java --keystore target/stub/api.p12 --password changeit \
    --per-minute "${EV_PER_MINUTE:-600}" --daily-cap "${EV_DAILY_CAP:-100000}" &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT

export KC_BOOTSTRAP_ADMIN_USERNAME=${KC_BOOTSTRAP_ADMIN_USERNAME:-admin}
export KC_BOOTSTRAP_ADMIN_PASSWORD=${KC_BOOTSTRAP_ADMIN_PASSWORD:-admin}
export JAVA_OPTS_APPEND="-Djdk.net.hosts.file=$root/target/hosts"
"$kc/bin/kc.sh" start-dev --http-port 8080 \
    --truststore-paths="$root/target/stub/api.pem" \
    --vault=file --vault-dir="$root/target/vault"
