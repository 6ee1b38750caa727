#!/usr/bin/env bash
# Starts the app (see README): builds it, then runs StartApp, which launches SplashActivity in
# Robolectric with the stand-in server in the same JVM. Commands are read from standard input.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
  com.norvinex.yimaanswer.StartApp
