#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): puts the classes of the AARs that Maven copied to
# target/aar on the class path, links the app's and the AARs' resources with Debian's aapt into
# target/rypos.ap_, writes an R class for each library package, and tells Robolectric where the
# manifest and the resources are.
set -euo pipefail
base=$1; t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/r"
res=(); pkgs=()
for scope in main test; do
  dest=$t/classes; [ "$scope" = test ] && dest=$t/test-classes
  for a in "$t/aar/$scope"/*.aar; do
    n=$(basename "$a" .aar)
    [ "$scope" = test ] && [ -e "$t/aar/main/$n.aar" ] && continue
    d=$t/aar-x/$n
    if [ ! -e "$d/.done" ]; then
      mkdir -p "$d"
      # unzip exits 11 when an AAR has no res/: that is no error.
      unzip -qo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$d" || [ $? = 11 ]
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
      if [ -d "$d/res" ]; then
        # aapt 1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
          -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
      fi
      touch "$d/.done"
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    case "$p" in *.anchor|"") ;; *) pkgs+=("$p");; esac
  done
done
# Debian's framework-res (API 29) has no foregroundServiceType "specialUse" (API 34): aapt links a copy
# without it; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$t/AndroidManifest.xml"
aapt package -f -M "$t/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --auto-add-overlay -I "$fw" -J "$t/r" -F "$t/rypos.ap_"
# Debian's aapt writes one R.java: every library R holds the same ids, so it is copied once per
# library package. The app's own R is src/main/java/com/cyretix/pos/R.java (ids pinned by public.xml).
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = com.cyretix.pos ] && continue
  o=$t/generated-sources/r/${p//.//}; mkdir -p "$o"
  sed "s/^package com\.cyretix\.pos;/package $p;/" "$t/r/R.java" > "$o/R.java"
done
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/rypos.ap_
android_custom_package=com.cyretix.pos
P
