#!/bin/bash
# Build step (generate-sources): puts the unpacked AARs' classes on the class path,
# makes R.java for the app and every library package with Debian's aapt, and writes
# the resource package and the config through which Robolectric finds them.
set -e
target=$1
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=() packages=()
for file in "$target"/aar-files/*.aar; do
    name=$(basename "$file" .aar)
    rm -rf "$target/aar/$name" && mkdir -p "$target/aar" && unzip -qo "$file" -d "$target/aar/$name"
done
for aar in "$target"/aar/*/; do
    [ "${aar%/}" = "$target/aar/monitor-1.8.0" ] && continue
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$target/classes"
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
unzip -qo "$target/aar/monitor-1.8.0/classes.jar" -x 'META-INF/*' -d "$target/test-classes"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.melrobex.mysqlviewer
PROPS
