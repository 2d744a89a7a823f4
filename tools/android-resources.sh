#!/usr/bin/env bash
# Run by Maven (generate-sources), after the AARs are copied to target/aars/{main,test}.
# Unpacks each AAR into its own folder, puts its classes on the class path (target/classes for
# the app's, target/test-classes for the test-only ones), and has Debian's aapt build R for the
# app and for every library package, and the resource apk that Robolectric loads.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
target="$top/target"
exploded="$target/aars/exploded"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$exploded" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=(-S "$top/src/main/res")
packages=()
unpack() { # $1: the AAR, $2: where its classes go (folders named by repository path: two AARs are runtime-1.1.1)
    local dir="$exploded/$(dirname "${1#$target/aars/*/}")"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        # exit 11: a jar that holds nothing but META-INF (support-v4 is only a set of dependencies)
        [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
}

while IFS= read -r aar; do
    unpack "$aar" "$target/classes"
done < <(find "$target/aars/main" -name '*.aar' | sort)
while IFS= read -r aar; do
    [ -f "$target/aars/main/${aar#$target/aars/test/}" ] || unpack "$aar" "$target/test-classes"
done < <(find "$target/aars/test" -name '*.aar' | sort)

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=gov.pp.fio
EOF
