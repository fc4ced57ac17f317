#!/usr/bin/env bash
# Unpacks the androidx AARs onto the class paths and links the app's resources with theirs and
# Capacitor's by Debian's aapt; run by Maven before compiling (see pom.xml).
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res") packages=()
mkdir -p target/classes target/test-classes target/generated-sources/r target/assets
for aar in target/aar/*.aar target/aar-test/*.aar; do
  dir=${aar%.aar}; classes=target/classes
  [[ $aar == target/aar-test/* ]] && classes=target/test-classes
  rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$classes"; done
  [ -d "$dir/res" ] || continue
  # aapt v1 wants ids as items, and API 29's framework-res has no android:lStar.
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  res+=(-S "$dir/res"); packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
cp -r src/main/assets/. "$cap/assets/native-bridge.js" target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/app.ap_
# androidx.core reads ColorStateListItem_android_lStar: it takes the index of core's own lStar.
find target/generated-sources/r -name R.java -exec sed -i \
  's/^\( *public static \(final \)\?int ColorStateListItem_\)lStar\( *= *[0-9]*;\)/&\n\1android_lStar\3/' {} +
