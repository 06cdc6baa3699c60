#!/usr/bin/env bash
# Joins the AARs that Maven copied into target/aar: their classes go into target/classes, and
# aapt builds R (for the app, each AAR's package and core.mail.app) and target/resources.ap_
# from src/main/res and every AAR's res. Last, it tells Robolectric where those are.
# Usage: build-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(pwd)
mkdir -p "$target/classes" "$target/aar-unpacked" "$target/generated-sources/r"
packages=core.mail.app
resdirs=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
        done
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)
    packages="$packages:$pkg"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay \
    --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${resdirs[@]}" \
    -A src/main/assets \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.pelnozo.voicemail
EOF
