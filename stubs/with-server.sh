#!/usr/bin/env bash
# Runs a command with the stand-in for the company's server (stubs/server) up as the HTTP(S) proxy
# on 127.0.0.1:<stub.port of pom.xml>; without a command, runs that server in the foreground.
# Usage, from the repo root: bash stubs/with-server.sh [command...]
set -u
cd "$(dirname "$0")/.." || exit 1
B=stubs/build
PORT=$(sed -n 's:.*<stub\.port>\([0-9]*\)</stub\.port>.*:\1:p' pom.xml 2>/dev/null | head -n 1)
[ -n "$PORT" ] || { echo "no <stub.port> property in pom.xml" >&2; exit 1; }
HOSTS="api.example backend.example service.example sdocks.example sdocks-server.example parcel-api.example
 delivery.example address-api.example addresses.example app-server.example"

mkdir -p "$B/classes"
if [ ! -f "$B/classes/StubServer.class" ] || [ -n "$(find stubs/server -name '*.java' -newer "$B/classes/StubServer.class")" ]; then
  javac -d "$B/classes" stubs/server/*.java || exit 1
fi
if [ ! -f "$B/server.p12" ] || [ ! -f "$B/truststore.p12" ]; then
  rm -f "$B/server.p12" "$B/server.pem" "$B/truststore.p12"
  SAN=$(printf 'dns:%s,' $HOSTS)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
    -ext "SAN=${SAN%,}" -keystore "$B/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1 &&
  keytool -exportcert -rfc -alias stub -keystore "$B/server.p12" -storepass changeit -file "$B/server.pem" >/dev/null 2>&1 &&
  keytool -importcert -noprompt -alias stub -file "$B/server.pem" -keystore "$B/truststore.p12" -storetype PKCS12 \
    -storepass changeit >/dev/null 2>&1 || { echo "keytool failed" >&2; exit 1; }
fi
(exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && { echo "port $PORT is already in use" >&2; exit 1; }
rm -rf "$B/state"
RUN=(java -cp "$B/classes" StubServer "$PORT" stubs/server/seed.txt "$B/server.p12" changeit "$B/state")
[ $# -eq 0 ] && exec "${RUN[@]}"

"${RUN[@]}" >"$B/server.log" 2>&1 &
PID=$!
trap 'kill $PID 2>/dev/null; wait $PID 2>/dev/null' EXIT
for _ in $(seq 100); do
  kill -0 $PID 2>/dev/null || { echo "stub server failed to start, see $B/server.log:" >&2; cat "$B/server.log" >&2; exit 1; }
  grep -q listening "$B/server.log" && (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
  sleep 0.2
done
(exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null || { echo "stub server not listening on port $PORT" >&2; exit 1; }
"$@"
exit $?
