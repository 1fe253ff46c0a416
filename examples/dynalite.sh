#!/usr/bin/env bash
# Starts dynalite (a DynamoDB stand-in from the npm registry, in memory) on 127.0.0.1 at a free port
# for the 009 DynamoDB examples; installs it into node_modules/ first if needed. Prints the export
# line for DYNAMODB_PORT:
#   eval "$(examples/dynalite.sh)"
set -e
cd "$(dirname "$0")/.."
[ -f node_modules/dynalite/cli.js ] || npm install --no-save --no-package-lock dynalite@4.0.0 >&2
port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1",0)); print(s.getsockname()[1])')
nohup node node_modules/dynalite/cli.js --host 127.0.0.1 --port "$port" --createTableMs 0 --deleteTableMs 0 \
  --updateTableMs 0 >/dev/null 2>&1 &
for i in $(seq 50); do (echo >"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.1; done
echo "export DYNAMODB_PORT=$port"
