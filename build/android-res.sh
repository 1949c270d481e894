#!/bin/sh
# Called by Maven (exec-maven-plugin, phase generate-sources). Not meant to be run by hand.
#   $1 = ${project.basedir}   $2 = ${project.build.directory}
# Inputs written just before by maven-dependency-plugin:build-classpath:
#   target/aar-main.path  AARs of scope compile/runtime, in Maven's dependency order
#   target/aar-all.path   AARs of every scope (adds the test-only ones, e.g. androidx.test:monitor)
# It:
#   1. explodes every AAR into target/aar/<artifact>-<version>/
#   2. unpacks classes.jar (+ libs/*.jar) of main AARs into target/classes, of test-only AARs
#      into target/test-classes (both dirs are on Maven's compile/test classpaths)
#   3. runs aapt: app res first, then every AAR res dir as overlay; R.java for the app package
#      and for every library whose R.txt is non-empty; a resources apk incl. assets
#   4. writes com/android/tools/test_config.properties for Robolectric
set -eu
basedir=$1
target=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt=${AAPT:-aapt}
manifest=$basedir/src/main/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)

command -v "$aapt" >/dev/null 2>&1 || { echo "ERROR: '$aapt' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "ERROR: $fw missing: apt-get install -y android-framework-res" >&2; exit 1; }
# unzip: ~0.01 s per archive; the JDK's jar tool (fallback) starts a JVM each time (~0.15 s x 70 archives)
if command -v unzip >/dev/null 2>&1; then
  extract() { unzip -q -o "$1" -d "$2"; }
else
  extract() { mkdir -p "$2" && (cd "$2" && jar xf "$1"); }
fi

exploded=$target/aar
gen=$target/generated-sources/aapt
rm -rf "$exploded" "$gen"
mkdir -p "$exploded" "$gen" "$target/classes" "$target/test-classes"

res_args=""
pkgs=""
main_list=$(tr ':' ' ' < "$target/aar-main.path")
all_list=$(tr ':' ' ' < "$target/aar-all.path")

for aar in $all_list; do
  name=$(basename "$aar" .aar)
  dir=$exploded/$name
  extract "$aar" "$dir"
  case " $main_list " in
    *" $aar "*) classes_out=$target/classes; main=1 ;;
    *)          classes_out=$target/test-classes; main=0 ;;
  esac
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then extract "$j" "$classes_out"; fi
  done
  # keep META-INF: *.kotlin_module files are needed by kotlinc to see top-level functions (e.g. core-ktx)
  [ $main = 1 ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 (Android 10) chokes on some things aapt2-built AARs contain; rewrite them to equivalents:
    #  - <attr format="float" name="android:alpha"/> in a styleable (constraintlayout 2.x): drop the format
    #  - <id name="x"/> (lifecycle/savedstate >= 2.3/1.1): <item type="id" name="x"/>
    #  - "@id/x" forward references in layouts (material >= 1.3): "@+id/x"
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E -e 's/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="\1"/g' \
                -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    res_args="$res_args -S $dir/res"
  fi
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done

assets_arg=""
[ -d "$basedir/src/main/assets" ] && assets_arg="-A $basedir/src/main/assets"

# -S order = precedence (first wins): app, then AARs in Maven dependency order.
# shellcheck disable=SC2086
"$aapt" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" \
  -I "$fw" \
  -S "$basedir/src/main/res" $res_args \
  $assets_arg \
  --extra-packages "$pkgs" \
  -J "$gen" \
  --output-text-symbols "$target" \
  -F "$target/resources.ap_"

cfg=$target/generated-test-resources/robolectric/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
EOF
echo "android-res: $(echo "$all_list" | wc -w) AARs, R for $app_pkg + $(echo "$pkgs" | tr ':' '\n' | grep -c .) library packages, apk $target/resources.ap_"
