#!/usr/bin/env bash
# The test command: starts the Parse server unless it runs, then builds and runs all tests.
set -euo pipefail
cd "$(dirname "$0")/.."
source tools/parse-up.sh
mvn -B -ntp test
