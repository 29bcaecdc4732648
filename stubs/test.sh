#!/usr/bin/env bash
# The README's test command: installs stubs/ and azurite, prepares the stand-in's hosts file and
# certificate for the tests' settings, starts azurite (Blob storage, 127.0.0.2:443), then builds the
# library and runs its tests, which start the Event Hubs and Service Bus stand-in themselves.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -f stubs/pom.xml install
npm ci --prefix stubs --no-audit --no-fund --loglevel=error
dir=$PWD/target/standin
mvn -q -B -f stubs/pom.xml exec:java -Dexec.mainClass=standin.StandIn \
    -Dexec.args="prepare $PWD/src/test/resources/application.conf $dir"
AZURITE_ACCOUNTS=$(cat "$dir/accounts") stubs/node_modules/.bin/azurite-blob --blobHost 127.0.0.2 --blobPort 443 \
    --cert "$dir/standin.p12" --pwd standin --skipApiVersionCheck --loose --location "$dir/azurite" --silent &
azurite=$!
trap 'kill $azurite' EXIT
mvn -B test -DargLine="-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/standin.p12 -Djavax.net.ssl.trustStorePassword=standin"
