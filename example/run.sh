#!/usr/bin/env bash
# Starts one example host under Robolectric: example/run.sh USER [SESSION]. It needs a build
# (mvn -B install -DskipTests) and the stand-in server; -Dcg.server's URL comes from CG_SERVER.
# Then each line of standard input is one CGSDKClient call, "method arg1 arg2 ...".
set -euo pipefail
cd "$(dirname "$0")"
mvn -o -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt >&2
# The device log (Robolectric's) goes to target/device-USER.log; CG_LOG=true asks for the SDK's log at
# start (logSetting), which LogService's logcat (the stand-in in stubs/bin) copies to its vcloud.log.
# The name service is the hosts file in stubs/.
export DEVICE_LOG="$PWD/target/device-${1:-host}.log"
export PATH="$(cd ../stubs/bin && pwd):$PATH"
exec java -Drobolectric.usePreinstrumentedJars=false -Dcg.server="${CG_SERVER:-http://127.0.0.1:7300}" \
    -Drobolectric.logging="$DEVICE_LOG" -Dhost.log="${CG_LOG:-false}" -Djdk.net.hosts.file=../stubs/hosts \
    -cp "target/classes:$(cat target/classpath.txt)" me.torrenor.example.ExampleHost "$@"
