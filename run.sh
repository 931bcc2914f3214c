#!/bin/sh
# Builds the game and opens it in MicroEmulator's window (device emulator/device.xml, target/game.jad,
# records on disk in ~/.microemulator/suite-<MIDlet-Name>/). Without a DISPLAY it runs under Xvfb.
cd "$(dirname "$0")" || exit 1
if [ -z "$DISPLAY" ]; then set -- xvfb-run -a -s "-screen 0 1024x768x24"; else set --; fi
exec "$@" mvn -B -q package exec:exec@run -DskipTests
