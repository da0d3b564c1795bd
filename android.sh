#!/bin/bash
# Does for this Maven build what Android's Gradle plugin would: unpacks the AARs into
# target/classes, links all res/ and assets with Debian's aapt into target/app.apk, and writes R.
set -e
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
mkdir -p target/aars
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
  d=target/aars/$(basename $aar .aar)
  unzip -qo $aar -d $d
  unzip -qo $d/classes.jar -d target/classes
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# Debian's aapt reads only the long form of an id.
sed -i 's/<id name=/<item type="id" name=/' target/aars/*/res/values/values.xml
rm -rf target/assets target/generated-sources/r && mkdir -p target/assets target/generated-sources/r
cp -r src/main/assets/. $cap/assets/. target/assets
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets -F target/app.apk \
  -J target/generated-sources/r --extra-packages $pkgs
rm -r target/generated-sources/r/ai # the app's R is src/main/java's
