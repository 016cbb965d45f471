#!/bin/bash
# Starts the app under Robolectric (stubs/host/com/galtero/host/AppHost.java); arguments as README.md says.
cd "$(dirname "$0")/.." || exit 1
log=$(mvn -q -B test-compile -DskipTests 2>&1) || { echo "$log"; exit 1; }
java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:target/aar/classes.jar:$(cat target/classpath.txt)" \
  com.galtero.host.AppHost "$@" 2>&1 | grep -vE "^(WARNING|\[Robolectric\])"
