#!/usr/bin/env bash
# The start: builds what is needed, then runs the app under Robolectric with the backend stand-in, reading commands
# from standard input (see README.md). Needs: apt-get install -y aapt android-framework-res
set -euo pipefail
cd "$(dirname "$0")"
build() { mvn -B -q "$@" test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath >&2; }
# An incremental build can miss changed supertypes; a clean build mends it
build || build clean
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:target/test-aar-classes:$(cat target/start.classpath)" start.StartMainKt "$@"
