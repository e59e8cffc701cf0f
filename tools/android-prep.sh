#!/usr/bin/env bash
# Android side of the Maven build (generate-sources): installs Debian's aapt and framework-res when missing,
# copies src/main/java without the excluded files into target/android/src, unpacks the AARs (classes onto the
# class path, res for aapt), compiles the resources into R.java and the resource apk, and writes the
# test_config.properties that Robolectric's binary resource mode reads.
set -euo pipefail
BASE=$1; TARGET=$2; EXCLUDED=${3:-}; OUT=$TARGET/android
FW=${AAPT_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || {
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null; }

# Sources: src/main/java less the files listed in the pom's <excluded.sources>
rm -rf "$OUT/src"; mkdir -p "$OUT/src"; cp -r "$BASE/src/main/java/." "$OUT/src/"
for f in $EXCLUDED; do rm -f "$OUT/src/$f"; done

mkdir -p "$OUT/aar" "$TARGET/classes" "$OUT/test-res/com/android/tools"; rm -rf "$OUT/gen"; mkdir -p "$OUT/gen"
S_ARGS=(-S "$BASE/src/main/res"); A_ARGS=(); [ -d "$BASE/src/main/assets" ] && A_ARGS=(-A "$BASE/src/main/assets"); PKGS=()
IFS=':' read -r -a AARS <<< "$(cat "$OUT/aars.txt")"
for aar in "${AARS[@]}"; do
  [ -n "$aar" ] || continue; d="$OUT/aar/$(basename "$aar" .aar)"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d" -x 'jni/*' lint.jar proguard.txt public.txt annotations.zip 2>/dev/null || true
    # aapt v1 reads neither <id .../> nor format= on framework attrs
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
      s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>}{<attr name="$1"/>}g;
      s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>}{<attr name="$1"/>}g;'
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$TARGET/classes" \
        -x META-INF/MANIFEST.MF 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' module-info.class 2>/dev/null || true
    done
    touch "$d/.done"
  fi
  # support-compat is there for parse-android's classes only: its res clash with androidx.core's
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ "$d" != */support-compat-* ]]; then
    S_ARGS+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && PKGS+=("$p")
  fi
done
# Declare every @id/x that a resource refers to (aapt v1 needs forward ids declared)
IDS=$OUT/ids-res/values; rm -rf "$OUT/ids-res"; mkdir -p "$IDS"
{ echo '<resources>'
  for ((i=1;i<${#S_ARGS[@]};i+=2)); do grep -rhoE '"@id/[A-Za-z0-9_.]+"' "${S_ARGS[$i]}" || true; done \
    | sed -E 's/"@id\/([^"]+)"/\1/' | sort -u | sed -E 's/.*/<item type="id" name="&"\/>/'
  echo '</resources>'; } > "$IDS/aapt_ids.xml"
S_ARGS+=(-S "$OUT/ids-res"); EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -J "$OUT/gen" ${EXTRA:+--extra-packages "$EXTRA"} -F "$OUT/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.prirevia.wisuki\n' \
  "$BASE/src/main/AndroidManifest.xml" "$OUT/resources.ap_" > "$OUT/test-res/com/android/tools/test_config.properties"
