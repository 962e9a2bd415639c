#!/usr/bin/env bash
# Compile app res + every unpacked AAR's res with Debian's aapt (v1) into
#  - target/generated-sources/r/**/R.java  (app package + one R per library package)
#  - target/resources.ap_                  (binary resources: resources.arsc + compiled xml)
#  - target/generated-test-resources/robolectric/com/android/tools/test_config.properties
set -euo pipefail
base=$1; target=$2; framework=$3
aars=$target/aars
# (a) unpack each AAR copied by maven-dependency-plugin into its own folder; put classes.jar
#     (+ libs/*.jar) of the support/arch AARs into target/classes (=> compile + test class path)
#     and of androidx.test AARs (Robolectric's monitor etc.) into target/test-classes
mkdir -p "$aars" "$target/classes" "$target/test-classes"
for f in "$target"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$aars/$n
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
    case "$n" in androidx.*) out=$target/test-classes ;; *) out=$target/classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j"); done
    rm -rf "$out/META-INF"
  fi
done
manifest=$base/src/main/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

res_args=(-S "$base/src/main/res")
pkgs=(com.renribex.about)
# every unpacked AAR with a non-empty res/ folder; its R package = package="" of its manifest
while IFS= read -r m; do
  d=$(dirname "$m")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done < <(ls "$aars"/*/AndroidManifest.xml | grep -v "/androidx\." | sort)

extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" -I "$framework" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cfg=$target/generated-test-resources/robolectric/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "aapt: $((${#res_args[@]}/2)) res dirs, extra packages: $extra"
