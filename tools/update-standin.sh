#!/usr/bin/env bash
# Starts the update server stand-in (stubs/update-server) on 127.0.0.1:443 for updates.example:
# makes a self-signed certificate, the trust store and the hosts file (the TV's, src/test/hosts,
# with updates.example added) that tools/start.sh hands the JVM when UPDATE_STANDIN=1, then
# serves stubs/update-server/releases.tsv.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/update-server
mkdir -p "$dir"
if [ ! -f "$dir/server.jks" ]; then
  keytool -genkeypair -alias updates -keyalg RSA -keysize 2048 -validity 3650 -dname CN=updates.example \
    -ext SAN=dns:updates.example -keystore "$dir/server.jks" -storepass changeit -keypass changeit >/dev/null
  keytool -exportcert -alias updates -keystore "$dir/server.jks" -storepass changeit -file "$dir/server.cer" >/dev/null
  keytool -importcert -noprompt -alias updates -file "$dir/server.cer" -keystore "$dir/truststore.jks" -storepass changeit >/dev/null
fi
{ cat src/test/hosts; echo "127.0.0.1 updates.example"; } > "$dir/hosts"
exec java stubs/update-server/UpdateServer.java stubs/update-server/releases.tsv "$dir/server.jks" 443
