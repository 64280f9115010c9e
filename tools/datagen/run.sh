#!/bin/sh
# Regenerates the bundled data set in src/main/assets from the generators in this folder.
# Every *Gen.java here is a generator; each gets the assets folder as its only argument.
# Needs a JDK (javac, java); runs headless.
set -e
here=$(cd "$(dirname "$0")" && pwd)
assets=${1:-$here/../../src/main/assets}
out=$(mktemp -d)
trap 'rm -rf "$out"' EXIT
javac -nowarn -encoding UTF-8 -d "$out" "$here"/*.java
mkdir -p "$assets"
for gen in "$here"/*Gen.java; do
	name=$(basename "$gen" .java)
	echo "$name"
	java -Djava.awt.headless=true -cp "$out" "$name" "$assets"
done
