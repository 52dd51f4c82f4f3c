#!/usr/bin/env bash
# Starts the program: builds, starts the two stand-in servers on loopback, runs the app in
# Robolectric through the launcher (stubs/server/stubs/host/AppLauncher), stops the servers.
#   tools/start.sh            ports: VENDOR_PORT=8090 CASINO_PORT=8089
set -euo pipefail
cd "$(dirname "$0")/.."
VENDOR_PORT=${VENDOR_PORT:-8090}
CASINO_PORT=${CASINO_PORT:-8089}

mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
CP="target/test-classes:target/classes:$(cat target/test.classpath)"

java -cp "$CP" stubs.vendor.VendorServices "$VENDOR_PORT" &
vendor=$!
java -cp "$CP" stubs.casino.CasinoSite "$CASINO_PORT" "http://127.0.0.1:$VENDOR_PORT" &
casino=$!
trap 'kill $vendor $casino 2>/dev/null || true' EXIT
for port in "$VENDOR_PORT" "$CASINO_PORT"; do
  for _ in $(seq 50); do (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
done

java -cp "$CP" -Drobolectric.usePreinstrumentedJars=false -Dcasino.server="http://127.0.0.1:$CASINO_PORT" \
  org.junit.runner.JUnitCore stubs.host.AppLauncher
