#!/bin/sh
# Builds the game and starts it in MicroEmulator's window, with the game server's stand-in
# (stubs/server/GameServer.java) beside it; the stand-in prints what it receives.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp=target/classes:$(cat target/cp.txt)
java -cp "$cp" server.GameServer &
server=$!
trap 'kill $server' EXIT INT TERM
java -cp "$cp" org.microemu.app.Main --appclassloader system --quit --resizableDevice 240 320 unnamed.GameMIDlet
