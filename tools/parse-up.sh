# Sourced by tools/test.sh and tools/run-app.sh: starts the Parse server (stubs/server/start-parse.sh, on
# 127.0.0.1:1337) in the background unless it already answers, and waits until it does.
if ! curl -sf http://127.0.0.1:1337/parse/health >/dev/null; then
  mkdir -p target && (bash stubs/server/start-parse.sh > target/parse.log 2>&1 &)
  for i in $(seq 1 240); do curl -sf http://127.0.0.1:1337/parse/health >/dev/null && break; sleep 1; done
  curl -sf http://127.0.0.1:1337/parse/health >/dev/null || { cat target/parse.log; exit 1; }
fi
