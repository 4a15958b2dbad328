#!/bin/sh
# Run in generate-sources after maven-dependency-plugin copied the AndroidX artifacts to target/aar/main and
# Robolectric's AARs to target/aar/test. Does for Maven what the Android Gradle plugin does for a unit-test build:
#   1. unzips each AAR's classes.jar (and each plain jar) into target/classes, or target/test-classes for test;
#   2. aapt: app res + every AAR's res -> library R classes (target/generated-sources/aapt) and the resources
#      apk that Robolectric loads; the committed app R.java must match aapt's ids (res/values/public.xml);
#   3. writes com/android/tools/test_config.properties, which Robolectric reads.
# Needs Debian packages: aapt android-framework-res unzip.
set -eu
BASE=$1
T=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
X=$T/aar/unpacked
GEN=$T/generated-sources/aapt
OUT=$T/robolectric
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
APP_PKG=$(pkg_of "$MANIFEST")
rm -rf "$X" "$GEN" "$OUT" "$T/classes" "$T/test-classes"
mkdir -p "$X" "$GEN" "$OUT" "$T/classes" "$T/test-classes/com/android/tools"

RES=""
PKGS=""
for scope in main test; do
  if [ $scope = main ]; then CLASSES=$T/classes; else CLASSES=$T/test-classes; fi
  for jar in "$T"/aar/$scope/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$CLASSES"; fi
  done
  for aar in "$T"/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qq -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$CLASSES"; fi
    done
    PKGS="$PKGS:$(pkg_of "$d/AndroidManifest.xml")"
    if [ -d "$d/res" ]; then
      # Debian's aapt (v1) lacks the <id name="x"/> shorthand and framework attributes newer than API 29.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      RES="$RES -S $d/res"
    fi
  done
done
rm -rf "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF" "$T/aar/main" "$T/aar/test"

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" -I "$FRAMEWORK" -S "$BASE/src/main/res" $RES \
  -J "$GEN" --extra-packages "${PKGS#:}" -F "$OUT/resources.ap_"

APP_R=$(echo "$APP_PKG" | tr . /)/R.java
ids() {
  awk '/class [A-Za-z_]+[ \t]*\{/ { match($0, /class [A-Za-z_]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
       /int[ \t]+[A-Za-z0-9_]+[ \t]*=[ \t]*(0[xX][0-9a-fA-F]+|[0-9]+)/ {
         match($0, /int[ \t]+[A-Za-z0-9_]+/); n = substr($0, RSTART, RLENGTH); sub(/int[ \t]+/, "", n)
         match($0, /=[ \t]*[0-9a-fA-Fx]+/); v = substr($0, RSTART, RLENGTH); sub(/=[ \t]*/, "", v)
         printf "%s.%s=%d\n", c, n, v + 0 }' "$1" | sort
}
ids "$BASE/src/main/java/$APP_R" > "$OUT/committed-ids.txt"
ids "$GEN/$APP_R" > "$OUT/aapt-ids.txt"
BAD=$(comm -23 "$OUT/committed-ids.txt" "$OUT/aapt-ids.txt")
if [ -n "$BAD" ]; then
  echo "android-res.sh: these ids of the committed $APP_R are not what aapt gave (see res/values/public.xml):" >&2
  echo "$BAD" >&2
  exit 1
fi
rm "$GEN/$APP_R"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
END
