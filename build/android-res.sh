#!/usr/bin/env bash
# Builds the Android side that Maven has no plugin for: puts each AAR's classes on the class paths,
# links the app's and the AARs' resources with Debian's aapt2 into R classes and a resources APK,
# and tells Robolectric where that APK and the manifest are.
# Usage: android-res.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
aapt2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
framework=/usr/share/android-framework-res/framework-res.apk
compiled=$target/aapt
gen=$target/generated-sources/r
mkdir -p "$compiled" "$target/classes" "$target/test-classes/com/android/tools"

for file in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  [ -e "$file" ] || continue
  [ -d "${file%.aar}" ] || unzip -qo "$file" -d "${file%.aar}"
done

packages=()
links=()
for aar in "$target"/aars/*/; do
  name=$(basename "$aar")
  if [ -f "$aar/classes.jar" ] && [ ! -f "$compiled/$name.classes" ]; then
    unzip -qo "$aar/classes.jar" -d "$target/classes"
    touch "$compiled/$name.classes"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    [ -f "$compiled/$name.zip" ] || "$aapt2" compile --dir "$aar/res" -o "$compiled/$name.zip"
    links+=(-R "$compiled/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/test-aars/*/; do
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/test-classes"
done

rm -f "$compiled/app.zip"
"$aapt2" compile --dir "$base/src/main/res" -o "$compiled/app.zip"
rm -rf "$gen.new"
mkdir -p "$gen.new"
extra=$(IFS=:; echo "${packages[*]}")
"$aapt2" link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${links[@]}" -R "$compiled/app.zip" --java "$gen.new" --extra-packages "$extra" \
  -o "$target/hasnoname.ap_"
rm -rf "$gen"
mv "$gen.new" "$gen"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/hasnoname.ap_
android_custom_package=oh.mypackage.hasnoname
PROPS
