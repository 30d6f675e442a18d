#!/bin/bash
# Starts the IDE (application org.eclipse.ui.ide.workbench) with the RTSC plug-in, the stand-in bundle and
# the sample product installations of stubs/products on the discovery path. Builds the IDE first when it
# is missing. Uses $DISPLAY, or a private Xvfb display when there is none. Workspace: $RTSC_WORKSPACE,
# default ~/rtsc-workspace (outside the checkout).
set -u
cd "$(dirname "$0")/.."
ROOT=$PWD
IDE=$(ls -d releng/product/target/products/rtsc.ide/linux/gtk/*/ 2>/dev/null | head -1)
if [ -z "$IDE" ]; then
  mvn -B -q -f releng/pom.xml package -DskipTests || exit 1
  IDE=$(ls -d releng/product/target/products/rtsc.ide/linux/gtk/*/ | head -1)
fi
if [ -z "${DISPLAY:-}" ]; then
  if ! command -v Xvfb >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb libgtk-3-0 dbus-x11 >/dev/null || exit 1
  fi
  N=90; while [ -e /tmp/.X11-unix/X$N ]; do N=$((N + 1)); done
  Xvfb :$N -screen 0 1600x1000x24 -nolisten tcp >/dev/null 2>&1 &
  XVFB_PID=$!
  trap 'kill $XVFB_PID 2>/dev/null' EXIT
  export DISPLAY=:$N
  echo "No display: the IDE runs on Xvfb display :$N"
fi
# Like the platform's native launcher: exit code 23 (restart) or 24 (relaunch) starts the IDE again.
while :; do
  java -Drtsc.discoveryPath="$ROOT/stubs/products" \
    -jar "$IDE"/plugins/org.eclipse.equinox.launcher_*.jar \
    -data "${RTSC_WORKSPACE:-$HOME/rtsc-workspace}" -consoleLog "$@"
  RC=$?
  if [ $RC -ne 23 ] && [ $RC -ne 24 ]; then exit $RC; fi
  echo "Restarting the IDE (exit code $RC)"
done
