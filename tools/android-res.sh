#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) as:
#   bash tools/android-res.sh <project basedir> <build dir>
# Input: the AARs that maven-dependency-plugin copied into
#   <build>/android/aar-main  (compile + runtime scope: classes and resources)
#   <build>/android/aar-all   (every scope, test included: test-only ones give classes only)
# Output:
#   <build>/generated-sources/aapt/**/R.java  one R for the app package and one per library package
#   <build>/android/resources.ap_             binary manifest + resources.arsc + res/, for Robolectric
#   classes.jar of main-scope AARs unpacked into <build>/classes, of test-only AARs into <build>/test-classes
set -euo pipefail
BASEDIR=$1
TARGET=$2
ANDROID=$TARGET/android
GEN=$TARGET/generated-sources/aapt
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

bash "$BASEDIR/tools/install-android-tools.sh"

rm -rf "$ANDROID/aar" "$GEN"
mkdir -p "$ANDROID/aar" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

# 1. Unpack every AAR; its classes go to the main or the test output directory.
for aar in "$ANDROID"/aar-all/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$ANDROID/aar/$name
  mkdir -p "$dir"
  unzip -qq -o "$aar" -d "$dir"
  if [ -e "$ANDROID/aar-main/$name.aar" ]; then dest=$TARGET/classes; else dest=$TARGET/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -qq -o "$jar" -d "$dest"; fi
  done
done

# 2. Which library packages need an R class: those with resources, and those whose R any AAR's code uses.
referenced=$(for jar in "$ANDROID"/aar/*/classes.jar; do if [ -e "$jar" ]; then unzip -p "$jar"; fi; done \
  | { grep -a -o -E '[A-Za-z0-9_$]+(/[A-Za-z0-9_$]+)*/R\$' || true; } | sort -u | tr '\n' ' ')
res_args=(-S "$BASEDIR/src/main/res")
packages=()
for aar in "$ANDROID"/aar-main/*.aar; do
  [ -e "$aar" ] || continue
  dir=$ANDROID/aar/$(basename "$aar" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  has_res=false
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    has_res=true
    # aapt v1 does not know aapt2's short form <id name="x"/>: rewrite it as <item type="id" name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if $has_res || [[ " $referenced " == *" ${pkg//.//}/R\$ "* ]]; then
    packages+=("$pkg")
  fi
done

# 3. One aapt run: app resources first (they win), then every library's, linked against API 29's framework.
asset_args=()
if [ -d "$BASEDIR/src/main/assets" ]; then asset_args=(-A "$BASEDIR/src/main/assets"); fi
extra=$(IFS=:; echo "${packages[*]}")
echo "aapt: R classes for the manifest package and for: ${extra:-no library}"
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  ${asset_args[@]+"${asset_args[@]}"} \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  ${extra:+--extra-packages "$extra"} \
  -F "$ANDROID/resources.ap_"
