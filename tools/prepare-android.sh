#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# dependency:list named, puts their classes on the class path and generates R with aapt.
set -euo pipefail
FRAMEWORK_RES="$1"
cd "$(dirname "$0")/.."
T=target
STAMP=$T/android-prepared.stamp
if [ -f "$STAMP" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/aars.txt tools/prepare-android.sh -newer "$STAMP" 2>/dev/null | head -1)" ]; then
  exit 0
fi
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
RES_ARGS=() EXTRA=()
while read -r line; do
  path=$(echo "$line" | grep -oE '/[^ ]+\.aar' || true)
  [ -n "$path" ] || continue
  coords=$(echo "$line" | awk '{print $1}')
  scope=$(echo "$coords" | cut -d: -f5)
  name=$(echo "$coords" | cut -d: -f2)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$path" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 rejects three constructs that newer AARs use.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*' 'module-info.class' 2>/dev/null || true
  done
  [ "$scope" = test ] && continue
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
  pkg=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$pkg" ] && unzip -p "$dir/classes.jar" 2>/dev/null | grep -aF "${pkg//.//}/R\$" >/dev/null; then
    EXTRA+=("$pkg")
  fi
done < $T/aars.txt
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
MAIN_RES=()
[ -d src/main/res ] && MAIN_RES=(-S src/main/res)
rm -rf $T/r.tmp && mkdir -p $T/r.tmp
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  "${MAIN_RES[@]}" "${RES_ARGS[@]}" "${ASSETS[@]}" -J $T/r.tmp \
  --extra-packages "$(IFS=:; echo "${EXTRA[*]}")" -F $T/resources.ap_
rm -rf $T/generated-sources/r && mv $T/r.tmp $T/generated-sources/r
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.evmemex.app
PROPS
touch "$STAMP"
