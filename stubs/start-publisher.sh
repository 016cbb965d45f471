#!/bin/bash
# Starts the publisher stand-in (stubs/host/com/galtero/host/PublisherServer.java) on 127.0.0.1:18765.
cd "$(dirname "$0")/.." || exit 1
log=$(mvn -q -B test-compile -DskipTests 2>&1) || { echo "$log"; exit 1; }
exec java -cp "target/test-classes:$(cat target/classpath.txt)" com.galtero.host.PublisherServer stubs/data
