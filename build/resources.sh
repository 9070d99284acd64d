#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar, puts their classes on the
# class path, and compiles the app's and the libraries' resources with Debian's aapt into R.java
# and a resource APK, which Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()

# unpack main|test CLASSES_DIR
unpack() {
    for aar in "$T"/aar/$1/*/*.aar; do
        dir=$T/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qq -o "$jar" -x 'META-INF/*' -d "$2"; fi
        done
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

mkdir -p "$T/aar/unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
unpack main "$T/classes"
unpack test "$T/test-classes"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.braribex.appshare
PROPERTIES

# Test data: tiny APKs made from one manifest, each with its own package and version.
mkdir -p "$T/test-apks"
for apk in com.example.beta-1 com.example.beta-2 com.example.gamma-1; do
    aapt package -f -M src/test/apk/AndroidManifest.xml -I "$FRAMEWORK" --rename-manifest-package "${apk%-*}" \
        --version-code "${apk##*-}" --version-name "${apk##*-}.0" -F "$T/test-apks/$apk.apk"
done
