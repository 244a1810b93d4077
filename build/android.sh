#!/usr/bin/env bash
# Android part of the build, run by maven-antrun in generate-sources (from the project root):
# puts the unpacked AARs' classes on the class path (target/classes, target/test-classes),
# compiles app + AAR resources with aapt (R.java, target/resources.ap_) and writes Robolectric's test_config.
set -euo pipefail
shopt -s nullglob
T=target
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$PWD/src/main/AndroidManifest.xml APP_RES=src/main/res

# unpack the AARs (target/aar-files/main holds the jetified old support-library ones too)
for s in main test; do
  rm -rf "$T/aars/$s"; mkdir -p "$T/aars/$s"
  for a in "$T/aar-files/$s"/*.aar; do unzip -q "$a" -d "$T/aars/$s/$(basename "$a" .aar)"; done
done

# classes.jar + libs/*.jar of each AAR (their R classes come from aapt below)
unjar() { # dest, dirs...
  local dest=$1; shift; mkdir -p "$dest"
  for d in "$@"; do
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' \
        'META-INF/MANIFEST.MF' 'module-info.class' '*/R.class' '*/R$*.class' 2>&1 \
        | { grep -v 'excluded filename not matched' || true; } >&2
    done
  done; return 0
}
unjar "$T/classes" "$T"/aars/main/*/
unjar "$T/test-classes" "$T"/aars/test/*/

# AAR res, copied and rewritten for aapt1 (the AARs are built for aapt2)
rm -rf "$T/aar-res" "$T/assets" "$T/generated-sources/aapt"
mkdir -p "$T/aar-res" "$T/assets" "$T/generated-sources/aapt"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
RES=(-S "$APP_RES"); PKGS=()
for d in "$T"/aars/main/*/; do
  n=$(basename "$d")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  cp -r "$d/res" "$T/aar-res/$n"
  find "$T/aar-res/$n" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
  find "$T/aar-res/$n" \( -path '*/layout*/*.xml' -o -path '*/xml*/*.xml' \) -exec sed -i 's#"@id/#"@+id/#g' {} +
  RES+=(-S "$T/aar-res/$n")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
ASSETS=(); [ -n "$(ls -A "$T/assets")" ] && ASSETS=(-A "$T/assets")

aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA" -M "$MANIFEST" \
  "${RES[@]}" "${ASSETS[@]}" -I "$FW" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

# Robolectric (binary resources mode) reads this from the test class path
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$MANIFEST
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=bravira.myapplication
EOT
