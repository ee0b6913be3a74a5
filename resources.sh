#!/bin/bash
# Run by Maven: installs Capacitor from npm, puts the AARs' classes into target/classes, links the
# app's, Capacitor's and the AARs' res/ and assets with Debian's aapt into target/app.apk (the resource
# apk that Robolectric loads) and writes R for the library packages.
set -e
cd "$(dirname "$0")"
npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/x $t/gen $t/assets $t/ext
mkdir -p $t/x $t/gen $t/classes $t/assets $t/ext/res/values
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=$t/x/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  [ -d $d/res ] || continue
  find $d/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S $d/res)
  pkgs+=($(sed -nE 's/.*package="([^"]*)".*/\1/p' $d/AndroidManifest.xml))
done
# androidx.core's res uses android:lStar (API 31), which Debian's framework-res (API 29) lacks.
cat > $t/ext/AndroidManifest.xml <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
cat > $t/ext/res/values/attrs.xml <<'X'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
X
aapt package -f -x -M $t/ext/AndroidManifest.xml -S $t/ext/res -I $fw -F $t/ext.apk
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A $t/assets -I $fw -I $t/ext.apk -F $t/app.apk -m -J $t/gen \
  --custom-package com.getcapacitor.android --extra-packages $(IFS=:; echo "${pkgs[*]}")
