#!/bin/bash
# Build step (called by pom.xml in generate-sources): puts the AARs' classes on the class paths
# and links the app's res/ and assets/ with every AAR's res/ through Debian's aapt, writing R.java
# for the app's package and each library package, and the resource APK that Robolectric reads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
work="$target/android"
gen="$target/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$work/unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# A jar's classes into a class folder (exit 11: the jar holds nothing but META-INF).
unpack() {
    unzip -qq -o "$1" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]
}

# Each AAR unpacked once; aapt v1 does not know aapt2's <id name=".."/> tag in values.
for aar in "$target"/aars/main/*.aar; do
    dir="$work/unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*values*' -name '*.xml' -exec \
                sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unpack "$jar" "$target/classes"; fi
    done
done
for aar in "$target"/aars/test/*.aar; do
    [ -e "$aar" ] || continue
    unzip -q -o -j "$aar" classes.jar -d "$work/test-$(basename "$aar" .aar)"
    unpack "$work/test-$(basename "$aar" .aar)/classes.jar" "$target/test-classes"
done

# framework-res.apk is API 29: a tiny include-only "android" package declares android:lStar (API 31).
lstar="$work/lstar"
mkdir -p "$lstar/res/values"
cat > "$lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk" 2>/dev/null

args=(-S "$base/src/main/res")
packages=()
for dir in "$work"/unpacked/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra="$(IFS=:; echo "${packages[*]}")"
if ! aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
    -A "$base/src/main/assets" -I "$framework" -I "$lstar/lstar.apk" \
    --extra-packages "$extra" -J "$gen" -F "$work/resources.ap_" > "$work/aapt.log" 2>&1; then
    grep -v -e 'entry count inconsistent' -e 'beyond type entryCount' "$work/aapt.log" >&2
    echo "aapt failed" >&2
    exit 1
fi

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=com.starmicronics.starwebprntpaid
PROPS
