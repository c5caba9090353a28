#!/bin/sh
# Starts the program here: the stand-in servers of stubs/ in the background, then MyApplication and MainActivity
# in Robolectric (the test class AppStart), which prints the relay state lines and saves target/screen.png.
set -e
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" standin.StandIns &
PID=$!
trap 'kill $PID' EXIT
sleep 2
mvn -q surefire:test -Dtest=AppStart
