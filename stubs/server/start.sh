#!/usr/bin/env bash
# Stand-in for the app's forecast/community server: compiles stubs/server/java and starts it on
# 127.0.0.1. Usage: stubs/server/start.sh [port]   (no port or 0: a free one). It prints the port.
# Point the app at it with the Java system property wisuki.server=http://127.0.0.1:<port>/
set -euo pipefail
cd "$(dirname "$0")/../.."
JAR=$HOME/.m2/repository/org/cryptonode/jncryptor/jncryptor/1.2.0/jncryptor-1.2.0.jar
[ -f "$JAR" ] || mvn -q -B dependency:get -Dartifact=org.cryptonode.jncryptor:jncryptor:1.2.0 >/dev/null
OUT=target/standin-server
mkdir -p "$OUT"
javac -d "$OUT" -cp "$JAR" stubs/server/java/standin/server/*.java
exec java -Djava.awt.headless=true -cp "$OUT:$JAR" standin.server.Server "${1:-0}"
