#!/usr/bin/env bash
# The README's test command: installs stubs/ and azurite, prepares the stand-in's hosts file and
# certificate for the tests' settings, starts azurite (Blob storage, 127.0.0.2:443), then builds the
# library and runs its tests, which start the Event Hubs and Service Bus stand-in themselves.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -f stubs/pom.xml install
npm ci --prefix stubs --no-audit --no-fund --loglevel=error
# azurite indents its XML error bodies, and azure-storage 5.3.1 then reads "\n  BlobAlreadyExists" as the
# error code, which the Event Processor Host doesn't recognise: make azurite write them on one line.
sed -i 's/const build = new xml2js.Builder();/const build = new xml2js.Builder({ renderOpts: { pretty: false } });/' \
    stubs/node_modules/azurite/dist/src/blob/generated/utils/xml.js
dir=$PWD/target/standin
rm -rf "$dir"
mvn -q -B -f stubs/pom.xml exec:java -Dexec.mainClass=standin.StandIn \
    -Dexec.args="prepare $PWD/src/test/resources/application.conf $dir"
AZURITE_ACCOUNTS=$(cat "$dir/accounts") stubs/node_modules/.bin/azurite-blob --blobHost 127.0.0.2 --blobPort 443 \
    --cert "$dir/standin.p12" --pwd standin --skipApiVersionCheck --loose --location "$dir/azurite" --silent &
azurite=$!
trap 'kill $azurite' EXIT
mvn -B test -DargLine="-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/standin.p12 -Djavax.net.ssl.trustStorePassword=standin -Djava.security.properties=$PWD/stubs/anon-tls.security"
