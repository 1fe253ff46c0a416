#!/usr/bin/env bash
# Starts a throw-away PostgreSQL server on 127.0.0.1 at a free port, with user and database "fme"
# (password "fme"), for the 005 and 032 JDBC examples. Prints the export line for PGPORT:
#   eval "$(examples/postgres.sh)"
set -e
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
  (apt-get update && apt-get install -y postgresql) >&2
fi
bin=$(ls -d /usr/lib/postgresql/*/bin | tail -1)
port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1",0)); print(s.getsockname()[1])')
dir=$(mktemp -d /tmp/fme-pg.XXXXXX)
chown postgres "$dir"
as_pg() { runuser -u postgres -- "$@"; }
as_pg "$bin/initdb" -D "$dir/data" -A trust -U postgres >&2
as_pg "$bin/pg_ctl" -D "$dir/data" -l "$dir/log" -o "-h 127.0.0.1 -p $port -k $dir" -w start >&2
as_pg "$bin/psql" -h 127.0.0.1 -p "$port" -U postgres -c "CREATE USER fme PASSWORD 'fme'" -c "CREATE DATABASE fme OWNER fme" >&2
echo "export PGPORT=$port"
