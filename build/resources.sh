#!/usr/bin/env bash
# Unpacks the aars that Maven copied to TARGET/aar (their classes into TARGET/classes), then links
# the app's resources with theirs through Debian's aapt: R for the app and for each aar's package
# into R_DIR, and the linked resources into TARGET/resources.ap_ for Robolectric.
# Usage: build/resources.sh TARGET R_DIR
set -euo pipefail
target=$1
r_dir=$2
res_args=()
packages=()
mkdir -p "$target/classes" "$r_dir"
for aar in $(find "$target/aar" -name '*.aar' | sort); do
    dir="$target/aar-x/${aar#$target/aar/}"
    dir=${dir%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d "$target/classes"
        fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    if [ -n "$package" ]; then
        packages+=("$package")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    --extra-packages "$extra" \
    -J "$r_dir" \
    -F "$target/resources.ap_"
