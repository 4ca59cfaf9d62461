#!/usr/bin/env bash
# Run by the Maven build (generate-sources) from the project's root, after the AARs are copied to target/aars:
# unpacks their classes onto the class path, links the app's and the libraries' resources with Debian's
# aapt into target/resources.ap_, writes the libraries' R classes and points Robolectric at the result.
# $1: framework-res.apk to link against.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $out; fi
  [ $out = $t/classes ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor API 31's android:lStar (framework-res is API 29): the
    # copies take the older form and a local attr of the same R field name.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name=|<item type="id" name=|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_ -J $t/generated-sources/r
# The app's R.java is src/main/java's, its ids pinned by res/values/public.xml.
rm $t/generated-sources/r/app/calnerio/androidtv/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=app.calnerio.androidtv
END
