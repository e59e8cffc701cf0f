#!/usr/bin/env bash
# The start command: builds what it needs, starts the stand-in servers on this machine (the app server
# in-process, parse-server from stubs/server/start-parse.sh) and runs the app in
# Robolectric (src/test/java/com/prirevia/wisuki/AppRunner.java). Optional argument: a steps file.
# Screenshots go to target/screens/, the visible texts to the console.
set -euo pipefail
cd "$(dirname "$0")/.."
STEPS=${1:+$(realpath "$1")}
source tools/parse-up.sh
mvn -B -ntp -q test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false -Dwisuki.steps="${STEPS:-}" \
  -Dsurefire.printSummary=false -DtrimStackTrace=false -Dsurefire.useFile=false
