#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) after maven-dependency-plugin copied the AAR files to
# target/aar-files/{main,test}. It
#   1. unzips each AAR to target/aars/{main,test}/<groupId.artifactId-version>/
#   2. unzips every AAR's classes.jar and libs/*.jar into target/classes (main) or target/test-classes (test-only AARs),
#      because Maven never puts .aar files on a class path
#   3. runs Debian's aapt (v1) on the app's res/ then every AAR's res/: R.java for the app package and for every
#      AAR package that has an R.txt (library code reads its own R class), plus target/resources.ap_
#   4. copies src/main/java and stubs/libs to target/java-src, less the files listed in build/excluded-sources.txt
#      (both compilers read that folder)
#   5. writes target/test-classes/com/android/tools/test_config.properties so Robolectric loads that resource APK
# Usage: android-resources.sh <project basedir> <build dir> <app package>
set -euo pipefail
base=$1; target=$2; pkg=$3
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  echo "needs Debian's aapt and framework-res: apt-get update && apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

extract() { # zip dest [entries...]
  local zip=$1 dest=$2; shift 2
  mkdir -p "$dest"
  if command -v unzip >/dev/null; then
    unzip -q -o "$zip" "$@" -d "$dest" || [ $? -eq 11 ]   # 11 = some named entry absent
  else
    (cd "$dest" && jar xf "$zip" "$@")
  fi
}

src=$target/java-src
rm -rf "$src"; mkdir -p "$src"
cp -r "$base/src/main/java/." "$src/"
[ -d "$base/stubs/libs" ] && cp -r "$base/stubs/libs/." "$src/"
if [ -f "$base/build/excluded-sources.txt" ]; then
  sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' -e 's#^src/main/java/##' -e 's#^stubs/libs/##' \
    "$base/build/excluded-sources.txt" | while IFS= read -r f; do rm -f "$src/$f"; done
fi

for scope in main test; do
  classes=$target/classes; [ "$scope" = test ] && classes=$target/test-classes
  rm -rf "$target/aars/$scope"; mkdir -p "$target/aars/$scope" "$classes"
  for aar in "$target/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$target/aars/$scope/$(basename "$aar" .aar)
    extract "$aar" "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && extract "$jar" "$classes" -x 'META-INF/*'
    done
  done
done

# aapt v1 does not know two things that newer AAR values files contain; rewrite the unpacked copies:
#  - <id name="x"/> (lifecycle 2.3, savedstate 1.1)        -> <item type="id" name="x"/>
#  - <attr format="float" name="android:alpha"/> inside a declare-styleable (constraintlayout 2.0)
#    re-declares a framework attribute ("Attribute "android:alpha" has already been defined") -> drop the format
find "$target/aars/main" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'

# aapt v1 rejects forward references to ids declared later in the same layout ("No resource found that matches
# the given name (at 'layout_constraintEnd_toStartOf' with value '@id/...')", material 1.4.0 time picker);
# aapt2 accepts them. Turn every @id/ in a layout into @+id/ (declares it if needed). The app's res/ is
# compiled from a rewritten copy in target/res-app for the same reason.
rm -rf "$target/res-app"; cp -r "$base/src/main/res" "$target/res-app"
find "$target/res-app" "$target/aars/main" -path '*/res*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#"@id/#"@+id/#g'

gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
res_args=(-S "$target/res-app")   # first -S wins: app resources override library ones
extra=()
for d in "$target"/aars/main/*/; do
  d=${d%/}
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ -s "$d/R.txt" ] && [ "$p" != "$pkg" ]; then extra+=("$p"); fi
done
extra_joined=$(IFS=:; echo "${extra[*]}")

set -x
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" \
  -J "$gen" \
  -F "$target/resources.ap_" \
  -A "$base/src/main/assets" \
  ${extra_joined:+--extra-packages "$extra_joined"} \
  "${res_args[@]}"
{ set +x; } 2>/dev/null

cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
