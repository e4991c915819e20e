#!/usr/bin/env bash
# Starts the stand-in game with the mod on its class path (build first, see README).
# Options starting with -D go to Java (e.g. -Dfalcon_tunnel.relay=...); the rest to the game:
#   ./play.sh [-D...] --loader fabric|neoforge [--username Host] [--gameDir run]
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/classpath.txt
java_opts=()
while [ $# -gt 0 ] && [[ "$1" == -D* ]]; do java_opts+=("$1"); shift; done
exec java "${java_opts[@]}" -cp "target/classes:$(cat target/classpath.txt)" net.minecraft.client.main.Main "$@"
