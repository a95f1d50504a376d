#!/bin/bash
# The servers the app talks to, on loopback: PostgreSQL with PostGIS under a Parse Server (the app's
# backend, Cloud Code in stubs/parse/cloud/main.js, seed rows from stubs/parse/seed.js), RabbitMQ
# (live driver positions) and the geocoding replacement (stubs/geo/server.js).
# Usage: stubs/backend.sh start|stop. Both are idempotent; stop ends the processes start began, by pid.
set -euo pipefail
cd "$(dirname "$0")"
STUBS=$PWD RUN=/tmp/carvip-backend
PG_PORT=55432 PARSE_PORT=1337 GEO_PORT=8090
export PARSE_APP_ID=carvip-app PARSE_CLIENT_KEY=carvip-client PARSE_MASTER_KEY=carvip-master
export PARSE_URL=http://127.0.0.1:$PARSE_PORT/parse
RABBIT_ENV=(HOME=$RUN/rabbitmq RABBITMQ_NODENAME=rabbit@localhost RABBITMQ_NODE_IP_ADDRESS=127.0.0.1
  RABBITMQ_MNESIA_BASE=$RUN/rabbitmq/mnesia RABBITMQ_LOG_BASE=$RUN/rabbitmq/log
  RABBITMQ_CONFIG_FILE=$RUN/rabbitmq/rabbitmq ERL_EPMD_ADDRESS=127.0.0.1
  "RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS=-kernel inet_dist_use_interface {127,0,0,1}")

wait_for() { # name, command: waits up to 60 s for the command to succeed
  for _ in $(seq 120); do eval "$2" >/dev/null 2>&1 && return 0; sleep 0.5; done
  echo "backend: $1 did not start" >&2; exit 1
}
rabbitctl() { env "${RABBIT_ENV[@]}" /usr/lib/rabbitmq/bin/rabbitmqctl -n rabbit@localhost "$@"; }
alive() { [ -f $RUN/$1.pid ] && kill -0 "$(cat $RUN/$1.pid)" 2>/dev/null; }

install() {
  local missing=()
  [ -x /usr/lib/postgresql/15/bin/postgres ] || missing+=(postgresql-15)
  [ -f /usr/share/postgresql/15/extension/postgis.control ] || missing+=(postgresql-15-postgis-3)
  [ -x /usr/lib/rabbitmq/bin/rabbitmq-server ] || missing+=(rabbitmq-server)
  command -v node >/dev/null || missing+=(nodejs npm)
  command -v curl >/dev/null || missing+=(curl)
  if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends "${missing[@]}"
  fi
  [ -d parse/node_modules/parse-server ] || (cd parse && npm ci --no-audit --no-fund)
}

start() {
  install
  mkdir -p $RUN && chmod 777 $RUN
  if ! alive postgres; then
    [ -d $RUN/pg ] || su postgres -c "/usr/lib/postgresql/15/bin/initdb -D $RUN/pg -A trust -U postgres" >/dev/null
    su postgres -c "/usr/lib/postgresql/15/bin/postgres -D $RUN/pg -h 127.0.0.1 -p $PG_PORT -k $RUN" > $RUN/postgres.log 2>&1 &
    echo $! > $RUN/postgres.pid
    wait_for PostgreSQL "psql -h 127.0.0.1 -p $PG_PORT -U postgres -c 'select 1'"
    psql -h 127.0.0.1 -p $PG_PORT -U postgres -tc "select 1 from pg_database where datname='parse'" | grep -q 1 ||
      psql -q -h 127.0.0.1 -p $PG_PORT -U postgres -c "create database parse"
    PGOPTIONS=--client-min-messages=warning psql -q -h 127.0.0.1 -p $PG_PORT -U postgres -d parse -c "create extension if not exists postgis"
  fi
  if ! alive parse; then
    (cd $RUN && exec node $STUBS/parse/node_modules/parse-server/bin/parse-server --appId $PARSE_APP_ID --clientKey $PARSE_CLIENT_KEY \
      --masterKey $PARSE_MASTER_KEY --databaseURI postgres://postgres@127.0.0.1:$PG_PORT/parse \
      --serverURL $PARSE_URL --port $PARSE_PORT --host 127.0.0.1 --cloud $STUBS/parse/cloud/main.js \
      --allowClientClassCreation true --allowCustomObjectId true --masterKeyIps 127.0.0.1,::1 --logsFolder $RUN/logs \
      --filesAdapter @parse/fs-files-adapter --middleware $STUBS/parse/public.js) \
      > $RUN/parse.log 2>&1 &
    echo $! > $RUN/parse.pid
    wait_for "Parse Server" "curl -sf $PARSE_URL/health"
    node parse/seed.js
  fi
  if ! alive rabbitmq; then
    mkdir -p $RUN/rabbitmq
    echo "listeners.tcp.default = 127.0.0.1:5672" > $RUN/rabbitmq/rabbitmq.conf
    env "${RABBIT_ENV[@]}" /usr/lib/rabbitmq/bin/rabbitmq-server > $RUN/rabbitmq.log 2>&1 &
    echo $! > $RUN/rabbitmq.pid
    wait_for RabbitMQ "rabbitctl await_startup"
    # the app's user (RealTimeService signs in as "client" with the password its settings give)
    rabbitctl add_user client client >/dev/null 2>&1 || true
    rabbitctl set_permissions -p / client '.*' '.*' '.*' >/dev/null
  fi
  if ! alive geo; then
    node geo/server.js $GEO_PORT > $RUN/geo.log 2>&1 &
    echo $! > $RUN/geo.pid
    wait_for geocoding "curl -sf 'http://127.0.0.1:$GEO_PORT/v1/reverse.php?lat=0&lon=0&format=json'"
  fi
  echo "backend: up (Parse $PARSE_URL, RabbitMQ 127.0.0.1:5672, geocoding http://127.0.0.1:$GEO_PORT)"
}

stop() {
  local pids=()
  for p in geo rabbitmq parse postgres; do
    if alive $p; then
      pids+=($(cat $RUN/$p.pid) $(pgrep -P "$(cat $RUN/$p.pid)" || true))  # with su's child, the postmaster
      [ $p = postgres ] && pkill -INT -P "$(cat $RUN/$p.pid)" 2>/dev/null
      kill "$(cat $RUN/$p.pid)" 2>/dev/null || true
    fi
    rm -f $RUN/$p.pid
  done
  for _ in $(seq 60); do kill -0 "${pids[@]}" 2>/dev/null || break; sleep 0.5; done
  pkill -f "epmd.*-address 127.0.0.1" 2>/dev/null || pkill -x epmd 2>/dev/null || true
  echo "backend: stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
