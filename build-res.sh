#!/bin/bash
# Run by the pom (generate-sources). Unpacks the AARs that Maven copied to target/aar: their
# classes go to target/classes, their res beside src/main/res. Debian's aapt then makes R for the
# app and for every AAR package, and the resource table that Robolectric loads.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes/com/android/tools generated-sources/r
res=(-S ../src/main/res)
pkgs=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qqo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d classes
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
# The first commit holds it.torrovia.lite.Manifest itself.
rm -f generated-sources/r/it/torrovia/lite/Manifest.java
printf 'android_resource_apk=%s\nandroid_custom_package=it.torrovia.lite\n' "$PWD/resources.ap_" \
  > classes/com/android/tools/test_config.properties
