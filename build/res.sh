#!/bin/bash
# Unpacks the AAR dependencies and runs aapt over the app's and the AARs' resources:
# R.java for every package into target/generated-sources/r, the resource table into target/resources.ap_.
set -e
T=target
rm -rf $T/aarx && mkdir -p $T/aarx $T/classes $T/generated-sources/r
RES=(); PKGS="com.dravibex.iwop.hk_go:com.lordelin.recordlib"
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$T/aarx/$n"
  if [ -f "$T/aarx/$n/classes.jar" ]; then unzip -q -o "$T/aarx/$n/classes.jar" -d $T/classes -x 'META-INF/*' || true; fi
  if [ -d "$T/aarx/$n/res" ]; then RES+=(-S "$T/aarx/$n/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aarx/$n/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then PKGS="$PKGS:$p"; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$PKGS" -F $T/resources.ap_
