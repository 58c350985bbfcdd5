#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the support AARs' classes on the class path,
# builds R and the resource apk with Debian's aapt, and writes Robolectric's test config.
set -euo pipefail
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-res"
res_args=(-S src/main/res)
pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  case "$name" in
    com.android.support.*|android.arch.*) dest="$T/classes" ;;
    *) dest="$T/test-classes" ;;   # Robolectric's own test AARs (androidx.test)
  esac
  if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
    unzip -p "$aar" classes.jar > "$T/aar-res/$name.jar"
    unzip -oq "$T/aar-res/$name.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]  # 11: an empty jar
  fi
  [ "$dest" = "$T/classes" ] || continue
  rm -rf "$T/aar-res/$name"
  unzip -oq "$aar" 'res/*' AndroidManifest.xml -d "$T/aar-res/$name" 2>/dev/null || true
  if [ -n "$(ls -A "$T/aar-res/$name/res" 2>/dev/null)" ]; then
    res_args+=(-S "$T/aar-res/$name/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-res/$name/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK" ${extra:+--extra-packages "$extra"} -J "$T/generated-sources/r" -F "$T/resources.ap_"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=$pkg
CFG
