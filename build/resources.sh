#!/usr/bin/env bash
# Resources step (Maven's generate-resources): Debian's aapt packages the app's res with every AAR's res,
# writes the AARs' R classes, and tells Robolectric where the result is (test_config.properties).
# The app's own R stays the one in src/main/java.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/res-out; rm -rf "$out"; mkdir -p "$out/gen"
dirs=(-S src/main/res); pkgs=()
for aar in target/aar/*.aar; do
  d="$aar.res"; rm -rf "$d"
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -d "$d/res" ] || continue
  # Two things in the AARs' res that this aapt cannot read.
  find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' {} +
  dirs+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m -M src/main/AndroidManifest.xml "${dirs[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" -J "$out/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$out/gen/app/caltetor/stwrd/android/R.java"
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=app.caltetor.stwrd.android
PROPS
