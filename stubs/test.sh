#!/usr/bin/env bash
# The README's test command: installs stubs/, then builds the library and runs its tests.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -f stubs/pom.xml install
mvn -B test
