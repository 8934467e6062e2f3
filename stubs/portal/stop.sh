#!/bin/bash
# Stops the portal stand-in started by start.sh.
cd "$(dirname "$0")/../.." || exit 1
PID_FILE=target/portal/server.pid
[ -f "$PID_FILE" ] || { echo "portal stand-in: no pid file"; exit 0; }
PID=$(cat "$PID_FILE")
kill "$PID" 2>/dev/null && for _ in $(seq 20); do kill -0 "$PID" 2>/dev/null || break; sleep 0.25; done
rm -f "$PID_FILE"
echo "portal stand-in stopped (pid $PID)"
