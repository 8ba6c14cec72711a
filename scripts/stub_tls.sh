#!/usr/bin/env bash
# Makes, for the backend stand-in: a hosts file mapping every name of stubs/backend/hosts to the stub's
# loopback address, a self-signed certificate for those names (keystore.p12, alias "stub") and a trust
# store holding just that certificate.
set -euo pipefail
hosts=$1 out=$2 address=${3:-127.0.0.1}
mkdir -p "$out"
sed "s/^127\.0\.0\.1[[:space:]]/$address /" "$hosts" > "$out/hosts"
if [ -f "$out/truststore.p12" ] && [ "$out/truststore.p12" -nt "$hosts" ]; then exit 0; fi
san=$(grep -v '^#' "$hosts" | awk '{for (i = 2; i <= NF; i++) print "dns:" $i}' | sort -u | paste -sd, -)
rm -f "$out/keystore.p12" "$out/truststore.p12" "$out/stub.crt"
keytool -genkeypair -keystore "$out/keystore.p12" -storetype PKCS12 -storepass changeit -alias stub \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=konor-stub -ext "SAN=$san" -noprompt
keytool -exportcert -keystore "$out/keystore.p12" -storepass changeit -alias stub -file "$out/stub.crt"
keytool -importcert -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit -alias stub \
  -file "$out/stub.crt" -noprompt
