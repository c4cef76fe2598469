#!/usr/bin/env bash
# Compiles only the Java sources (main, stubs, R) with javac into a private folder and prints the
# errors, so Java files can be checked while the Kotlin files do not compile yet. Needs one
# `mvn -DbuildDir=DIR generate-sources` first.  Usage: build/javac-check.sh DIR [grep-pattern]
set -uo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
dir=${1:?build dir}
cp=$(cat "$dir/deps-classpath.txt" 2>/dev/null)
if [ -z "$cp" ]; then
  (cd "$top" && mvn -B -q dependency:build-classpath -DincludeScope=test -Dmdep.outputFile="$dir/deps-classpath.txt" >/dev/null)
  cp=$(cat "$dir/deps-classpath.txt")
fi
out=$dir/javac-check; rm -rf "$out"; mkdir -p "$out"
find "$top/src/main/java" "$top/stubs" "$dir/generated-sources/r" -name '*.java' > "$dir/javac-sources.txt"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -d "$out" -cp "$dir/classes:$cp" @"$dir/javac-sources.txt" 2>&1 \
  | grep -E "${2:-.}" -A2 | grep -v '^--$'
