#!/bin/sh
# Starts the replacement of the app's REST server (stubs/server) in the background, unless it
# already answers, and waits until it does. Log: target/server.log.
# Settings: PORT (default 8080), EJABBERD_API (default http://127.0.0.1:5280/api); any other
# -Dname=value given as arguments goes to the JVM (see stubs/server/EvrevioServer.java).
set -e
cd "$(dirname "$0")/.."
PORT=${PORT:-8080}
EJABBERD_API=${EJABBERD_API:-http://127.0.0.1:5280/api}
URL="http://127.0.0.1:$PORT/evrevioApp/public/channels"

if curl -s -o /dev/null "$URL"; then
    echo "server already answers on port $PORT"
    exit 0
fi
if [ ! -f target/classes/server/EvrevioServer.class ] || [ -n "$(find stubs/server -newer target/classes/server/EvrevioServer.class)" ]; then
    mvn -q compile
fi
[ -f target/cp.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
nohup java -cp "target/classes:$(cat target/cp.txt)" -Devrevio.server.ejabberd="$EJABBERD_API" "$@" \
    server.EvrevioServer "$PORT" >target/server.log 2>&1 &
echo $! > target/server.pid
for i in $(seq 1 50); do
    if curl -s -o /dev/null "$URL"; then
        echo "server answers on port $PORT (pid $(cat target/server.pid), log target/server.log)"
        exit 0
    fi
    sleep 0.2
done
echo "server did not answer; see target/server.log" >&2
exit 1
