#!/usr/bin/env bash
# Build step, run by Maven in generate-sources: puts the AARs' classes on the class paths, runs
# Debian's aapt over the app's and the AARs' resources (R for the app and each AAR package, and the
# resource package that Robolectric loads) and writes Robolectric's test config.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/aar-test-classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/aar-test-classes
  for aar in $T/aars/$scope/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
    if [ $scope = main ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -A src/main/assets -I $FW -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=dk.dalvidex.borgerapp
EOT
