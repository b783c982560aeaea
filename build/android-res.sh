#!/usr/bin/env bash
# Unpacks the AARs and apklibs that maven-dependency-plugin copied into target/aars, puts their classes
# on the class path (target/classes), and makes R and the binary resources with Debian's aapt.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/aar" "$target/apklib-src" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for lib in "$target"/aars/*; do
  name=$(basename "$lib")
  dir="$target/aar/${name%.*}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$lib" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
      for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'; done
    fi
    [ -d "$dir/src" ] && cp -r "$dir/src/." "$target/apklib-src/"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -A "$base/src/main/assets" "${res_args[@]}" \
  --extra-packages "$extra:com.solronex.sharedlibrary:com.valvonex.sdk" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
