#!/usr/bin/env bash
# Starts the stub server, then the app under Robolectric (the launcher does the host's part),
# writing a PNG of each screen to target/screens. Usage: bash start.sh [port]
set -e
cd "$(dirname "$0")"
port=${1:-8058}
python3 stubs/server.py --port "$port" &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dstub.port="$port"
