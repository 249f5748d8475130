#!/usr/bin/env bash
# Stand-in for the app's web services: makes the HTTPS key of the backend stand-in.
#   make-keystore.sh KEYSTORE HOSTS_FILE [TRUSTSTORE]
# KEYSTORE (JKS, password changeit, alias backend): a self-signed RSA key whose certificate has a
# SAN dns: entry for every host name in HOSTS_FILE (lines "127.0.0.1 host1 host2 ...", # comments)
# plus ip:127.0.0.1. TRUSTSTORE (default: backend-trust.jks next to KEYSTORE; JKS, password
# changeit) trusts that certificate; run the calling JVM with -Djavax.net.ssl.trustStore=TRUSTSTORE.
# Does nothing when both stores exist and are newer than HOSTS_FILE.
set -euo pipefail

if [ $# -lt 2 ]; then
    echo "usage: $0 KEYSTORE HOSTS_FILE [TRUSTSTORE]" >&2
    exit 2
fi
keystore=$1
hosts=$2
truststore=${3:-$(dirname "$keystore")/backend-trust.jks}
pass=changeit

if [ -f "$keystore" ] && [ -f "$truststore" ] && [ "$keystore" -nt "$hosts" ] && [ "$truststore" -nt "$hosts" ]; then
    exit 0
fi

names=$(sed -e 's/#.*//' "$hosts" | awk 'NF > 1 { for (i = 2; i <= NF; i++) print $i }' | sort -u)
if [ -z "$names" ]; then
    echo "no host names in $hosts" >&2
    exit 1
fi
san=$(printf 'dns:%s,' $names)ip:127.0.0.1

# keytool's chatter (JKS warnings) is shown only when it fails.
quiet() {
    local out
    out=$("$@" 2>&1) || { echo "$out" >&2; return 1; }
}

mkdir -p "$(dirname "$keystore")" "$(dirname "$truststore")"
rm -f "$keystore" "$truststore"
quiet keytool -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=backend stand-in, O=Test" -ext "SAN=$san" \
    -storetype JKS -keystore "$keystore" -storepass "$pass" -keypass "$pass"
cert=$(mktemp)
trap 'rm -f "$cert"' EXIT
quiet keytool -exportcert -rfc -alias backend -keystore "$keystore" -storepass "$pass" -file "$cert"
quiet keytool -importcert -noprompt -alias backend -file "$cert" \
    -storetype JKS -keystore "$truststore" -storepass "$pass"
echo "made $keystore and $truststore for $(echo "$names" | wc -l) host names"
