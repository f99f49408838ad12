#!/bin/sh
# Starts the messaging server stand-in, then the MIDlet in MicroEmulator's window with the camera,
# microphone, speaker, SMS and messaging API stand-ins from stubs/, and the device properties that
# offer the camera and voice menus. Builds the jars when missing (not while a phone runs from
# them: "mvn package" rebuilds).
# Arguments go to the emulator's java: -Duser.home=DIR gives a second phone its own storage.
set -e
cd "$(dirname "$0")"
[ -f target/shootsend.jar ] || mvn -q package -DskipTests
java -cp target/shootsend-stubs.jar:target/shootsend.jar server.MessagingServer &
trap 'kill $! 2>/dev/null' EXIT
java "$@" -Dsupports.audio.capture=true \
	-Dvideo.snapshot.encodings="encoding=jpeg&width=160&height=120 encoding=jpeg&width=320&height=240 encoding=jpeg&width=640&height=480" \
	-cp target/shootsend-stubs.jar:target/dependency/microemulator.jar \
	org.microemu.app.Main target/shootsend.jar
