#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes onto the class path, resources beside them),
# then links every resource with Debian's aapt: R.java for the library packages, the resource APK, and the
# test_config.properties through which Robolectric finds them. The app's own R.java stays hand-written.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/test-classes/com/android/tools
stamp=$T/aar/.stamp
if [ ! -f $stamp ] || [ pom.xml -nt $stamp ]; then
  rm -rf $T/aar/*
  for a in $T/aars/*.aar; do
    n=$(basename "$a" .aar); d=$T/aar/$n
    mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
    if [ -d "$d/res" ]; then
      # aapt 10 knows API 29: drop the API 31+ folders and attributes, and spell ids as items.
      rm -rf "$d"/res/*-v3[1-9]*
      find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    fi
  done
  touch $stamp
fi
res=(); pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/minichat.ap_
rm -f $T/generated-sources/r/vip/minichat/app/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/minichat.ap_
android_custom_package=vip.minichat.app
P
