#!/usr/bin/env bash
# Usage: android-resources.sh <target dir>
# Runs in generate-sources, after maven-dependency-plugin has
#   - copied every resolved AAR into <target>/aar-files
#   - unpacked resources.arsc + AndroidManifest.xml of android-all 13 (API 33) into <target>/framework-res
# It then
#   - unpacks each AAR into <target>/aars/<artifactId>-<version>
#   - merges every AAR's classes.jar (and libs/*.jar) into <target>/classes (so kotlinc/javac/surefire see them)
#   - aapt2 compile + link: R.java for the app package and every AAR package that has resources,
#     and the resource APK <target>/resources.ap_ (read by Robolectric via test_config.properties)
set -euo pipefail
T=$(cd "$1" && pwd); B=$(cd "$(dirname "$0")/.." && pwd)
FW=$T/framework-res-33.apk
[ -f "$FW" ] || (cd "$T/framework-res" && jar cf0M "$FW" resources.arsc AndroidManifest.xml)
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aapt2"
LINK=(); PKGS=()
for a in "$T"/aar-files/*.aar; do
  n=$(basename "$a" .aar); d="$T/aars/$n"
  if [ ! "$d" -nt "$a" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f "$T/aapt2/$n.zip" ] || aapt2 compile --dir "$d/res" -o "$T/aapt2/$n.zip"
    LINK+=(-R "$T/aapt2/$n.zip")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -f "$T/aapt2/app.zip"
aapt2 compile --dir "$B/src/main/res" -o "$T/aapt2/app.zip"
# R for the project's other package that names it: com.galnefen.camerasdk
PKGS+=(com.galnefen.camerasdk)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# Robolectric reads the binary manifest inside resources.ap_, so link the hand-merged test manifest when there is one
MANIFEST=$B/src/main/AndroidManifest.xml; [ -f "$B/src/test/AndroidManifest.xml" ] && MANIFEST=$B/src/test/AndroidManifest.xml
set -x
aapt2 link -o "$T/resources.ap_" -I "$FW" --manifest "$MANIFEST" \
  --java "$T/generated-sources/r" --extra-packages "$EXTRA" --auto-add-overlay \
  "${LINK[@]}" "$T/aapt2/app.zip"
