#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the resource APK with Debian's aapt.
# Usage: android.sh BUILD_DIR FRAMEWORK_RES_APK
set -euo pipefail
build=$1
framework=$2
cd "$(dirname "$0")/../.."

unpack() { # aar-dir classes-dir
    for aar in "$build/aar/$1"/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$build/aar/unpacked/$name"
        [ -d "$dir" ] || { mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"; }
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        echo "$dir"
    done
}

mkdir -p "$build/classes" "$build/test-classes" "$build/generated-sources/r"
main=$(unpack main "$build/classes")
for aar in "$build/aar/all"/*.aar; do
    [ -f "$build/aar/main/$(basename "$aar")" ] || { mkdir -p "$build/aar/test"; cp "$aar" "$build/aar/test/"; }
done
[ -d "$build/aar/test" ] && unpack test "$build/test-classes" > /dev/null

res=(); packages=()
for dir in $main; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 28 \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -J "$build/generated-sources/r" -F "$build/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -S src/main/res "${res[@]}" -A src/main/assets
