#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and links every
# resource with aapt into R classes and a resource package that Robolectric reads.
set -euo pipefail
build=$1 framework=$2
cd "$(dirname "$0")"
res_args=() packages=flipboard.resources
for aar in "$build"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$build/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
mkdir -p "$build/aar-test-classes"
for aar in "$build"/aar-test/*.aar; do
    [ -e "$build/aar/${aar##*/}" ] && continue
    unzip -qo -p "$aar" classes.jar > "$build/aar-test/classes.jar"
    unzip -qo "$build/aar-test/classes.jar" -d "$build/aar-test-classes" -x 'META-INF/*'
done
mkdir -p "$build/generated-sources/r" "$build/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$packages" -I "$framework" -J "$build/generated-sources/r" -F "$build/resources.ap_"
cat > "$build/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=flipboard.core
PROPS
