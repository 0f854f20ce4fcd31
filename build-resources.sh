#!/usr/bin/env bash
# Called by Maven (generate-sources) after the AARs are copied to target/aar and target/aar-test.
# Unpacks them, puts each AAR's classes on the class path, compiles res/ of the app and the AARs with Debian's
# aapt into target/resources.ap_ and the libraries' R classes, and tells Robolectric where they are.
# Usage: build-resources.sh FRAMEWORK_RES_APK
set -euo pipefail
framework=$1
root=$(cd "$(dirname "$0")" && pwd)
target=$root/target

unpack_classes() { # AAR files... -> destination folder (last argument); each AAR unpacks beside itself
  local dest=${*: -1} aar dir jar
  mkdir -p "$dest"
  for aar in "${@:1:$#-1}"; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$dest" && jar xf "$jar")
    done
  done
  rm -rf "$dest/META-INF"
}

unpack_classes "$target"/aar/*.aar "$target/classes"
unpack_classes "$target"/aar-test/*.aar "$target/test-classes"
aars=("$target"/aar/*/)

res_args=() packages=()
for dir in "${aars[@]}"; do
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # This aapt reads an id declared as <id name=".."/> only in the form <item type="id" name=".."/>.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res_args+=(-S "$dir/res")
done

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# src/main/java holds the app's own R, whose ids public.xml pins.
rm -f "$gen/com/example/dialightwear/R.java"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.dialightwear
EOF
