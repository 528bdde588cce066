#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs, puts their classes on the
# class path, packages all resources with Debian's aapt and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."

unpack() { # $1 = folder of AARs, $2 = class folder their classes.jar goes into
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local name dir
    name=$(basename "$aar" .aar)
    dir="$UNPACKED/$name"
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      # Debian's aapt is v1: it rejects <id name=".."/> and knows no android:lStar (API 31).
      for v in "$dir"/res/values*/*.xml; do
        [ -e "$v" ] || continue
        sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\s*\/>/d' "$v"
      done
      touch "$dir/.done"
    fi
    if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.unjarred-$(basename "$2")" ]; then
      unzip -q -o "$dir/classes.jar" -d "$2"
      touch "$dir/.unjarred-$(basename "$2")"
    fi
  done
}

rm -rf "$R_DIR"
mkdir -p "$UNPACKED" "$CLASSES" "$TEST_CLASSES" "$R_DIR"
# AARs of the test scope only are those in all/ but not in main/.
unpack "$AARS/main" "$CLASSES"
mkdir -p "$AARS/testonly"
for aar in "$AARS"/all/*.aar; do
  [ -e "$AARS/main/$(basename "$aar")" ] || cp -u "$aar" "$AARS/testonly/"
done
unpack "$AARS/testonly" "$TEST_CLASSES"

res_args=() pkgs=()
for dir in "$UNPACKED"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# Assets: the app's own and those the libraries bring (pdfbox-android's fonts and glyph lists),
# merged into one folder as Gradle would merge them.
assets="$(dirname "$RES_APK")/merged-assets"
rm -rf "$assets" && mkdir -p "$assets"
for dir in "$UNPACKED"/*/assets; do
  [ -d "$dir" ] || continue
  cp -r "$dir"/. "$assets"/
done
cp -r src/main/assets/. "$assets"/

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$assets" \
  -I "$FRAMEWORK_RES" --extra-packages "$extra" -J "$R_DIR" -F "$RES_APK"
# The app's own R stays the committed src/main/java/cn/cytatec/app/R.java (ids pinned by public.xml).
rm -f "$R_DIR/cn/cytatec/app/R.java"

mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$RES_APK
android_merged_assets=$assets
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cn.cytatec.app
PROPS
