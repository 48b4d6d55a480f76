#!/bin/sh
# Called by pom.xml in generate-sources with the build folder (target): unpacks the AARs that Maven copied into target/aar,
# puts their classes on the class path (target/classes; androidx.test's monitor into target/test-classes),
# then lets Debian's aapt make R for the app and each library with resources, and the resource apk
# that Robolectric loads through com/android/tools/test_config.properties.
set -e
T=${1:-target}
S=''
P=''
for f in $T/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  case $(basename "$d") in
    *.monitor) out=$T/test-classes ;;
    *) out=$T/classes ;;
  esac
  mkdir -p $out
  [ ! -f "$d/classes.jar" ] || unzip -q -o "$d/classes.jar" -d $out -x 'META-INF/*' || [ $? = 11 ]
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $S --auto-add-overlay \
  --extra-packages "${P#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.cylara.android.matchmaker
END
