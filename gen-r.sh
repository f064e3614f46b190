#!/usr/bin/env bash
# Unpacks the AndroidX AARs, makes R with Debian's aapt, builds the native stand-in and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"
res_args=() pkgs="com.calletro.ocvpnaiofree:com.umeng.umzid"
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$aar")
  dest="$T/classes"; case "$aar" in *monitor*|*espresso*) dest="$T/test-classes";; esac
  [ -f "$d/classes.jar" ] && (cd "$dest" && jar xf "$d/classes.jar")
  if [ -d "$d/res" ]; then
    for f in "$d"/res/values*/*.xml; do
      [ -f "$f" ] || continue
      sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' "$f"
    done
    res_args+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -F "$T/resources.ap_"
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$T/native/libsystem.so" stubs/native/system.c
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.calletro.ocvpnaio
P
