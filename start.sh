#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, with the site's API stand-in from stubs/
# running on 127.0.0.1:PORT (first argument, default 8765) and Constants.REPORT_LOCATION_URL
# pointed at it; prints what the stand-in handles and the address that the web view loaded.
set -euo pipefail
cd "$(dirname "$0")"
port=${1:-8765}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt
java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" siteapi.SiteApiStandIn "$port" &
trap 'kill $!' EXIT
mvn -q -B surefire:test -Dtest=AppHost -Dreport.location.url="http://127.0.0.1:$port"
