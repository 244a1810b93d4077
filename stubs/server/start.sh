#!/usr/bin/env bash
# Starts the stub server: installs what is missing (PostgreSQL + PostGIS, node packages), starts PostgreSQL,
# creates the role/database `parse` (password `parse`) with PostGIS, then runs `node index.js` in the
# background on port 1337 and waits until http://localhost:1337/parse/health answers. Safe to run again.
# Env: PORT (1337). Log: stubs/server/server.log.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PORT="${PORT:-1337}"
LOG="$HERE/server.log"
PIDFILE="$HERE/server.pid"
WAIT=120
HEALTH_URL="http://localhost:$PORT/parse/health"

say() { echo "[stub-server] $*"; }

healthy() {
  if command -v curl >/dev/null 2>&1; then
    curl -fsS -m 3 "$HEALTH_URL" >/dev/null 2>&1
  else
    node -e "fetch(process.argv[1]).then(r=>process.exit(r.ok?0:1),()=>process.exit(1))" "$HEALTH_URL" >/dev/null 2>&1
  fi
}

if healthy; then
  say "already answering on port $PORT"
  exit 0
fi

SUDO=""
if [ "$(id -u)" != "0" ]; then SUDO="sudo"; fi

# --- packages -----------------------------------------------------------------------------------------------
apt_install() {
  export DEBIAN_FRONTEND=noninteractive
  if ! ls /var/lib/apt/lists/*_Packages >/dev/null 2>&1; then
    $SUDO apt-get update -qq
  fi
  if ! $SUDO apt-get install -y -qq "$@"; then
    $SUDO apt-get update -qq
    $SUDO apt-get install -y -qq "$@"
  fi
}

postgis_installed() {
  ls /usr/share/postgresql/*/extension/postgis.control >/dev/null 2>&1
}

if ! command -v pg_ctlcluster >/dev/null 2>&1 || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 \
    || ! postgis_installed; then
  say "installing postgresql and postgis"
  apt_install postgresql postgresql-15-postgis-3
fi

if ! command -v node >/dev/null 2>&1; then
  echo "[stub-server] node is not installed (parse-server 9 needs Node >= 20.19)" >&2
  exit 1
fi

if [ ! -d "$HERE/node_modules/parse-server" ] || [ ! -d "$HERE/node_modules/express" ] \
    || [ ! -d "$HERE/node_modules/pg" ] || [ ! -d "$HERE/node_modules/@parse/fs-files-adapter" ]; then
  say "installing node packages"
  (cd "$HERE" && npm install --no-audit --no-fund --loglevel=error)
fi

# --- PostgreSQL ---------------------------------------------------------------------------------------------
PG_VERSION="$(pg_lsclusters -h 2>/dev/null | awk 'NR==1{print $1}')"
PG_CLUSTER="$(pg_lsclusters -h 2>/dev/null | awk 'NR==1{print $2}')"
if [ -z "$PG_VERSION" ]; then
  PG_VERSION="$(ls /usr/lib/postgresql | sort -V | tail -1)"
  PG_CLUSTER=main
  say "creating PostgreSQL cluster $PG_VERSION/$PG_CLUSTER"
  $SUDO pg_createcluster "$PG_VERSION" "$PG_CLUSTER" --port=5432
fi
if ! pg_lsclusters -h | awk -v v="$PG_VERSION" -v c="$PG_CLUSTER" '$1==v && $2==c {print $4}' | grep -q online; then
  say "starting PostgreSQL $PG_VERSION/$PG_CLUSTER"
  $SUDO pg_ctlcluster "$PG_VERSION" "$PG_CLUSTER" start || $SUDO service postgresql start
fi
PG_PORT="$(pg_lsclusters -h | awk -v v="$PG_VERSION" -v c="$PG_CLUSTER" '$1==v && $2==c {print $3}')"
for _ in $(seq 1 30); do
  if pg_isready -q -h localhost -p "$PG_PORT"; then break; fi
  sleep 1
done
pg_isready -q -h localhost -p "$PG_PORT" || { echo "[stub-server] PostgreSQL does not answer" >&2; exit 1; }

psql_admin() { $SUDO runuser -u postgres -- psql -p "$PG_PORT" -v ON_ERROR_STOP=1 -qtA "$@"; }
if [ "$(id -u)" != "0" ]; then
  psql_admin() { sudo -u postgres psql -p "$PG_PORT" -v ON_ERROR_STOP=1 -qtA "$@"; }
fi

if [ "$(psql_admin -c "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" != "1" ]; then
  say "creating role parse"
  psql_admin -c "CREATE ROLE parse LOGIN PASSWORD 'parse'"
fi
if [ "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = 'parse'")" != "1" ]; then
  say "creating database parse"
  psql_admin -c "CREATE DATABASE parse OWNER parse"
fi
psql_admin -d parse -c "SET client_min_messages TO warning" -c "CREATE EXTENSION IF NOT EXISTS postgis"

# --- the node server ----------------------------------------------------------------------------------------
running_pid=""
if [ -f "$PIDFILE" ]; then
  pid="$(cat "$PIDFILE" 2>/dev/null || true)"
  if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && grep -q "index.js" "/proc/$pid/cmdline" 2>/dev/null; then
    running_pid="$pid"
  fi
fi

if [ -n "$running_pid" ]; then
  say "server process $running_pid is starting; waiting for it"
else
  say "starting node index.js (log: $LOG)"
  cd "$HERE"
  PORT="$PORT" setsid nohup node index.js >>"$LOG" 2>&1 </dev/null &
  running_pid=$!
  echo "$running_pid" >"$PIDFILE"
fi

deadline=$((SECONDS + WAIT))
while [ $SECONDS -lt $deadline ]; do
  if healthy; then
    say "answering on http://localhost:$PORT/parse (pid $running_pid)"
    exit 0
  fi
  if ! kill -0 "$running_pid" 2>/dev/null; then
    echo "[stub-server] the server exited; last lines of $LOG:" >&2
    tail -n 40 "$LOG" >&2 || true
    exit 1
  fi
  sleep 1
done
echo "[stub-server] no answer from $HEALTH_URL within ${WAIT}s; last lines of $LOG:" >&2
tail -n 40 "$LOG" >&2 || true
exit 1
