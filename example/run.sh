#!/usr/bin/env bash
# Starts one example host under Robolectric: example/run.sh USER [SESSION]. It needs a build
# (mvn -B install -DskipTests) and the stand-in server; -Dcg.server's URL comes from CG_SERVER.
# Then each line of standard input is one CGSDKClient call, "method arg1 arg2 ...".
set -euo pipefail
cd "$(dirname "$0")"
mvn -o -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dcg.server="${CG_SERVER:-http://127.0.0.1:7300}" \
    -cp "target/classes:$(cat target/classpath.txt)" me.torrenor.example.ExampleHost "$@"
