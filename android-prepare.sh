#!/usr/bin/env bash
# Build step run by Maven (generate-sources), after the AARs are copied to target/aars:
# unpacks each AAR's classes into target/classes, links the app's and the AARs' resources with
# Debian's aapt into R.java and target/resources.ap_, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aar-res" "$target/classes" "$target/generated-sources/r" \
         "$target/assets" "$target/test-classes/com/android/tools"

packages=()
res_args=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # This aapt knows neither <id name=".."/> in values nor the API 31 attribute lStar.
        cp -r "$dir/res" "$target/aar-res/$name"
        find "$target/aar-res/$name" -name '*.xml' -path '*/values*' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        find "$target/aar-res/$name" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        res_args+=(-S "$target/aar-res/$name")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.evrato.antidementiaprotector
EOF
