#!/usr/bin/env bash
# Runs example/Example.java against the stand-ins, after the README's test command: starts the Event
# Hubs and Service Bus stand-in and azurite for example/example.properties, then stops them.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/target/example
rm -rf "$dir"
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$dir/classpath"
cp=$PWD/target/classes:$(cat "$dir/classpath")
javac -d "$dir/classes" -cp "$cp" example/Example.java
jvm=(-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/standin.p12 -Djavax.net.ssl.trustStorePassword=standin
     -Djava.security.properties=$PWD/stubs/anon-tls.security)
java -cp "$cp" standin.StandIn prepare example/example.properties "$dir"
java "${jvm[@]}" -cp "$cp" standin.StandIn serve example/example.properties "$dir" > "$dir/standin.log" 2>&1 &
standin=$!
AZURITE_ACCOUNTS=$(cat "$dir/accounts") stubs/node_modules/.bin/azurite-blob --blobHost 127.0.0.2 --blobPort 443 \
    --cert "$dir/standin.p12" --pwd standin --skipApiVersionCheck --loose --location "$dir/azurite" --silent > /dev/null &
azurite=$!
trap 'kill $standin $azurite' EXIT
for address in 127.0.0.1/443 127.0.0.1/5671 127.0.0.2/443; do
    until (exec 3<>"/dev/tcp/$address") 2>/dev/null; do sleep 0.2; done
done
java "${jvm[@]}" -Dconfig.file=example/example.properties -Djava.util.logging.config.file=/dev/null \
    -cp "$dir/classes:$cp" Example
