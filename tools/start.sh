#!/usr/bin/env bash
# Starts the app on its host (Robolectric) and takes the steps given, e.g.
#   tools/start.sh "launch applist; keys CENTER; type UUDDLR; type UUDDLR"
# Steps: launch applist|home|forcelock|wake, keys K1,K2 (UP DOWN LEFT RIGHT CENTER ENTER BACK ...),
# type UUDDLR, phone 30m|60m, allow-installs, choose-home, allow-accessibility, open PACKAGE, wait MS,
# screen-off, screen-on. A PNG of the last screen goes to
# target/screen.png. With the update stand-in running (README), UPDATE_STANDIN=1 points the JVM at it.
set -euo pipefail
cd "$(dirname "$0")/.."
jvm=""
if [ "${UPDATE_STANDIN:-}" = 1 ]; then
  jvm="-Djdk.net.hosts.file=$PWD/target/update-server/hosts -Djavax.net.ssl.trustStore=$PWD/target/update-server/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit"
fi
mvn -q test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false "-Dsteps=${1:-launch applist}" "-Drunner.jvm=$jvm" \
  | grep -vE '^[VDIWE]/|^\s+at |^\s+\.\.\. [0-9]+ more|^Caused by|^java\.|^\[Robolectric\]|^Invalid ID'
