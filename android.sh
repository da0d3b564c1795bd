#!/bin/bash
# Does what Android's Gradle plugin would for this Maven build: unpacks the AARs, puts their
# classes under target/classes, links every res/ and the assets with Debian's aapt into
# target/app.apk, and writes R for Capacitor and for the AARs that read theirs.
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
# Debian's aapt knows only the long form of an id item.
sed -i 's/<id name=/<item type="id" name=/' target/aars/*/res/values/values.xml
rm -rf target/assets target/generated-sources/r && mkdir -p target/assets target/generated-sources/r
cp -r src/main/assets/. $cap/assets/. target/assets
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets -F target/app.apk \
  -J target/generated-sources/r --extra-packages $pkgs
# The app's own R is src/main/java/ai/callenix/rockblox/R.java.
rm -r target/generated-sources/r/ai
