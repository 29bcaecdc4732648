#!/usr/bin/env bash
# The README's test command: installs stubs/, prepares the stand-in's hosts file and certificate for
# the tests' settings, then builds the library and runs its tests, which start the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -f stubs/pom.xml install
dir=$PWD/target/standin
mvn -q -B -f stubs/pom.xml exec:java -Dexec.mainClass=standin.StandIn \
    -Dexec.args="prepare $PWD/src/test/resources/application.conf $dir"
mvn -B test -DargLine="-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/standin.p12 -Djavax.net.ssl.trustStorePassword=standin"
