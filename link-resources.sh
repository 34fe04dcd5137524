#!/usr/bin/env bash
# Links the app's, the AARs' and Capacitor's resources with Debian's aapt into target/resources.ap_,
# writes an R for every package, and unpacks the AARs' classes where javac and the tests find them.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/generated-sources/r target/assets
mkdir -p target/aar-x target/classes target/generated-sources/r target/assets
res=(-S src/main/res)
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -d "$dir/res" ]; then
    # aapt takes ids in values files only as <item type="id">, and framework-res (API 29) has no lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
cp -r src/main/assets/. "$capacitor/assets/." target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -S "$capacitor/res" \
  -I /usr/share/android-framework-res/framework-res.apk -A target/assets \
  -J target/generated-sources/r --extra-packages "$packages" -F target/resources.ap_
# The project holds its own R for these two packages.
rm target/generated-sources/r/ir/ixbezo/panel/R.java target/generated-sources/r/androidx/coordinatorlayout/R.java
