#!/bin/bash
# Builds everything and runs the tests inside a real Eclipse workbench, under a private Xvfb display.
# Installs Xvfb and GTK 3 first where they are missing (Debian). Extra arguments go to Maven.
set -u
cd "$(dirname "$0")/.."
if ! command -v Xvfb >/dev/null || ! ldconfig -p | grep -q libgtk-3.so.0; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb libgtk-3-0 dbus-x11 >/dev/null || exit 1
fi
DISPLAY_NUM=${DISPLAY_NUM:-97}
while [ -e /tmp/.X11-unix/X$DISPLAY_NUM ] || [ -e /tmp/.X$DISPLAY_NUM-lock ]; do DISPLAY_NUM=$((DISPLAY_NUM + 1)); done
Xvfb :$DISPLAY_NUM -screen 0 1600x1000x24 -nolisten tcp >/dev/null 2>&1 &
XVFB_PID=$!
trap 'kill $XVFB_PID 2>/dev/null; wait $XVFB_PID 2>/dev/null' EXIT
for i in $(seq 1 50); do [ -e /tmp/.X11-unix/X$DISPLAY_NUM ] && break; sleep 0.1; done
export DISPLAY=:$DISPLAY_NUM
mkdir -p target/tmp
export MAVEN_OPTS="${MAVEN_OPTS:-} -Djava.io.tmpdir=$PWD/target/tmp"
mvn -B -f releng/pom.xml "$@" verify
