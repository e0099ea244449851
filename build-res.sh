#!/usr/bin/env bash
# Unpacks each AAR's classes into target/classes, makes R with aapt and tells Robolectric where the
# linked resources and the manifest are. Run by Maven at generate-sources with the target folder.
set -e
t=$1; res=; pkgs=
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar); rm -rf "$d"; unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
  if [ -d "$d/res" ]; then
    # aapt 1 rejects <id name="..."/> in a values file
    if [ -f "$d/res/values/values.xml" ]; then sed -i 's/<id name=/<item type="id" name=/' "$d/res/values/values.xml"; fi
    res="$res -S $d/res"; pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/app.ap_" \
  --extra-packages "${pkgs#:}"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.galdalio.clash\n' \
  "$t/app.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
