#!/usr/bin/env bash
# Run by the build (pom.xml) in generate-sources, with the target folder as $1. Maven puts no AAR
# on a class path: each AAR copied there is unpacked and its classes go onto the class path
# (androidx.test's onto the tests'); Debian's aapt makes R and the resource apk from src/main/res
# and the AARs' res/; Robolectric reads the test config; the radio-API stand-in gets its TLS key.
set -e
src=$(cd "$(dirname "$0")/.." && pwd)/main
cd "$1"
rm -rf aar-x
mkdir -p aar-x generated-sources/r classes test-classes/com/android/tools
res=
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case $a in *androidx.*) c=test-classes ;; *) c=classes ;; esac
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$c" -x 'META-INF/*'
  [ ! -d "$d/res" ] || res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -S "$src/res" $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
  -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ro.privavel.chillfm\n' \
  "$src/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
[ -f radio-api.jks ] || keytool -genkeypair -keystore radio-api.jks -storepass changeit -alias radio-api \
  -keyalg RSA -dname CN=radio-api.example -ext SAN=dns:radio-api.example -validity 3650 2> /dev/null
