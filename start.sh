#!/bin/sh
# Builds the game and starts it in MicroEmulator's window.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp=target/classes:$(cat target/cp.txt)
java -cp "$cp" org.microemu.app.Main --appclassloader system --quit --resizableDevice 240 320 unnamed.GameMIDlet
