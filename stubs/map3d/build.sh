#!/bin/sh
# Builds the map3d stand-in (libmap3d.so) from map3d.c into the folder given as $1 (default target/native).
set -e
out=${1:-target/native}
[ -n "$JAVA_HOME" ] || JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$out/libmap3d.so" "$(dirname "$0")/map3d.c"
