#!/bin/bash
# Runs at generate-sources (pom.xml): unpacks the AARs onto the class path, makes R and the
# resources apk with aapt, the Robolectric test config, and the backend stand-in's TLS key.
set -e
cd "$(dirname "$0")/.."
BASE=$(pwd)
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aars $T/included-src
# the project's own classes are compiled anew each time, so none of an excluded file stays behind
rm -rf $T/classes/net/bridario $T/classes/unnamed $T/classes/com/ralnevan $T/classes/com/google/android/gms \
  $T/classes/com/google/android/youtube $T/classes/com/google/firebase $T/classes/com/google/code/rome
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  unzip -q -o "$f" -d "$T/aars/$n"
done
EXTRA="android.support.v4 rebus.permissionutils com.google.android.gms.gcm"
RES="-S src/main/res"
for d in $T/aars/*; do
  dest=$T/classes
  case $(basename "$d") in *monitor-*|*espresso-*) dest=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then RES="$RES -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then
    EXTRA="$EXTRA $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
EXTRA=$(echo $EXTRA | tr ' ' '\n' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  --extra-packages "$EXTRA" -I $FRAMEWORK -A src/main/assets \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$BASE/$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_custom_package=net.bridario.demoja5291id4767
PROPS
if [ -f stubs/backend/make-keystore.sh ] && [ ! -f $T/backend.jks ]; then
  bash stubs/backend/make-keystore.sh $T/backend.jks stubs/hosts
fi
