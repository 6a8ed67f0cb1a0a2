#!/usr/bin/env bash
# Starts the touchless deployment client with all the arguments given; builds it first if needed.
dir="$(cd "$(dirname "$0")" && pwd)"
[ -f "$dir/target/tdclient.jar" ] || mvn -q -B -f "$dir/pom.xml" package -DskipTests >&2 || exit 1
exec java -jar "$dir/target/tdclient.jar" "$@"
