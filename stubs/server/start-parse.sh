#!/usr/bin/env bash
# Stand-in for the app's Parse back end: parse-server from npm on a local PostgreSQL, both on
# 127.0.0.1, state under target/parse. Usage: stubs/server/start-parse.sh [port]  (default 1337).
# Serves http://127.0.0.1:<port>/parse/ with app id $PARSE_APP_ID (default wisuki) and no client key.
set -euo pipefail
cd "$(dirname "$0")/../.."
PORT=${1:-1337}; PGPORT=${PARSE_PG_PORT:-55432}; W=$PWD/target/parse; PG=$W/pg
command -v initdb >/dev/null || PATH=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | tail -1):$PATH
if ! command -v initdb >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
  PATH=$(ls -d /usr/lib/postgresql/*/bin | tail -1):$PATH
fi
RUN=(); [ "$(id -u)" = 0 ] && RUN=(runuser -u nobody --)   # PostgreSQL refuses to run as root
mkdir -p "$PG"; [ "$(id -u)" = 0 ] && chown nobody "$PG"
[ -f "$PG/PG_VERSION" ] || "${RUN[@]}" initdb -D "$PG" -A trust -U postgres >/dev/null
"${RUN[@]}" pg_ctl -D "$PG" status >/dev/null 2>&1 || \
  "${RUN[@]}" pg_ctl -D "$PG" -w -l "$PG/server.log" -o "-p $PGPORT -k $PG -c listen_addresses=127.0.0.1" start >/dev/null
psql -h 127.0.0.1 -p "$PGPORT" -U postgres -Atc "select 1 from pg_database where datname='parse'" | grep -q 1 || \
  createdb -h 127.0.0.1 -p "$PGPORT" -U postgres parse
[ -x "$W/node_modules/.bin/parse-server" ] || (cd "$W" && npm install --no-audit --no-fund --silent parse-server@6.5.11 >/dev/null)
cd "$W"   # parse-server writes ./logs
exec "$W/node_modules/.bin/parse-server" --appId "${PARSE_APP_ID:-wisuki}" --masterKey "${PARSE_MASTER_KEY:-standin-master}" \
  --databaseURI "postgres://postgres@127.0.0.1:$PGPORT/parse" --host 127.0.0.1 --port "$PORT" --mountPath /parse
