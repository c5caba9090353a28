#!/bin/sh
# Unpacks the AARs that Maven copied into target/aar (their classes onto the class path, their res/ to aapt),
# makes R for the app and every library with Debian's aapt, and tells Robolectric where the resources are.
set -e
T=target
rm -rf $T/aar/x && mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES="" PKGS="aldaza.osp.android"
for aar in $T/aar/test/*.aar; do
  n=$(basename $aar .aar); d=$T/aar/x/$n
  unzip -qo $aar -d $d
  if [ -f $T/aar/main/$n.aar ]; then out=$T/classes; else out=$T/test-classes; fi
  [ -f $d/classes.jar ] && unzip -qqo $d/classes.jar -d $out -x 'META-INF/*' >/dev/null 2>&1 || true
  [ -d $d/res ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $RES \
  --auto-add-overlay --extra-packages $PKGS \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
P=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$P/$T/resources.ap_
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_custom_package=com.aldaza.lianliankan
END
