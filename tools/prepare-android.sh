#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes onto the class paths, their resources for aapt), then
# runs aapt once: R for the app and every library package, and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aars" "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

runtime=$(tr ':' '\n' < "$target/aars-runtime.txt")
res_args=()
packages=()
n=0
for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
    n=$((n + 1))
    dir="$target/aars/$n"
    unzip -q -o "$aar" -d "$dir"
    if grep -qxF "$aar" <<< "$runtime"; then classes="$target/classes"; else classes="$target/test-classes"; fi
    if [ -f "$dir/classes.jar" ]; then  # exit code 11: a jar with nothing outside META-INF
        unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.calvifen.marmitondeals
EOF
