#!/bin/bash
# Starts the portal stand-in (test double) in the background on 127.0.0.1:80/443, once.
cd "$(dirname "$0")/../.." || exit 1
HTTP_PORT=${PORTAL_HTTP_PORT:-80}; HTTPS_PORT=${PORTAL_HTTPS_PORT:-443}
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if up "$HTTPS_PORT"; then echo "portal stand-in: something already answers on 127.0.0.1:$HTTPS_PORT"; exit 0; fi
mkdir -p target/portal
nohup java -Dportal.http.port="$HTTP_PORT" -Dportal.https.port="$HTTPS_PORT" \
  stubs/portal/PortalStandIn.java stubs/portal/portal-data.properties > target/portal/server.log 2>&1 &
echo $! > target/portal/server.pid
for _ in $(seq 60); do
  if up "$HTTP_PORT" && up "$HTTPS_PORT"; then echo "portal stand-in up (pid $(cat target/portal/server.pid))"; exit 0; fi
  kill -0 "$(cat target/portal/server.pid)" 2>/dev/null || break
  sleep 0.5
done
echo "portal stand-in did not come up, see target/portal/server.log" >&2
exit 1
