#!/usr/bin/env bash
# Puts the AARs that Maven resolved onto the class paths (their classes.jar and libs/*.jar unzipped
# into target/classes, the test-only ones into target/test-classes), compiles the app's resources
# with theirs through aapt into R.java and target/resources.ap_, and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aars"
mkdir -p "$t/aars" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res=() packages=()
for aar in $(tr ':' ' ' < "$t/aars-test.txt"); do
  name=$(basename "$aar" .aar)
  dir=$t/aars/$name
  unzip -qo "$aar" -d "$dir"
  out=$t/classes
  grep -qF "$aar" "$t/aars-runtime.txt" || out=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  # The support library's resources clash with androidx's; its R classes come from those.
  case "$aar" in */com/android/support/*) ;; *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.torvoria.fastscanner
EOF
