#!/usr/bin/env bash
# Runs in generate-sources (maven-antrun-plugin). Input: target/aars/*.aar (copied there by
# maven-dependency-plugin:copy-dependencies). Output: AAR classes in target/classes, R classes for the app and
# every AAR package (compiled into target/classes), target/app-resources.ap_, and Robolectric's
# com/android/tools/test_config.properties in target/test-classes.
set -euo pipefail
T=$1; FW=$2; B=$(cd "$T/.." && pwd)
MANIFEST=$B/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# sources: src/main/java plus stubs/, less the files named in tools/build-excludes.txt
rm -rf "$T/main-src"; cp -r "$B/src/main/java" "$T/main-src"; cp -r "$B/stubs/." "$T/main-src/"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$B/tools/build-excludes.txt" | while IFS= read -r f; do
  [ -n "$f" ] && rm -f "$T/main-src/$f"
done

# 0. unpack each AAR (copied by maven-dependency-plugin) into target/aars/<name>/
for a in "$T"/aars/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
  fi
done

# 1. the AARs' classes (and their bundled libs/*.jar) go where javac/kotlinc/surefire see them
stamp=$T/aars/.classes-stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aars" -mindepth 2 -name '*.jar' -newer "$stamp" -print -quit)" ]; then
  find "$T/aars" -mindepth 2 -name '*.jar' -print0 | while IFS= read -r -d '' j; do unzip -qo "$j" -d "$T/classes"; done
  touch "$stamp"
fi

# 2. resources, made readable by Debian's aapt 1 against the API-29 framework-res.apk:
#    android:lStar (API 31) is not in that framework: in a declare-styleable it becomes a local attr
#    android_lStar, so R.styleable.X_android_lStar still exists for the AAR's code (never set: lStar
#    is ignored, as on API < 31); as an attribute in a color selector it is dropped.
#    <id name=x/> is aapt2-only: write <item type="id" name=x/>.
res_args=(-S "$B/src/main/res"); pkgs=()
for d in "$T"/aars/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    { grep -rlE 'android:lStar|<id ' "$d/res" || true; } | xargs -r sed -i -e 's#<attr name="android:lStar"[^>]*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's# android:lStar="[^"]*"##g' -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" "${assets[@]}" -I "$FW" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/app-resources.ap_"
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$T/r-sources.txt"

# 3. Robolectric's build-system API: binary resources from the aapt-made apk
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/app-resources.ap_
android_custom_package=$APP_PKG
PROPS
