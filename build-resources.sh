#!/usr/bin/env bash
# Unpacks the AAR libraries, puts their classes on Maven's class paths, compiles the resources
# with Debian's aapt and points Robolectric at them. Called by pom.xml: build-resources.sh <basedir> <target>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/generated-sources/aapt
raw=$target/aapt-raw
rm -rf "$target/aar" "$raw" "$out"
mkdir -p "$out" "$raw" "$target/classes" "$target/test-classes/com/android/tools"

unpack() { # scope, classes dir
  for aar in "$target/aar-files/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$1/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aar/main/*; do
  if [ -d "$dir/res" ]; then
    # aapt v1 can't read aapt2's shorthand <id name="x"/>
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" "${res_args[@]}" --extra-packages "$extra" -J "$raw" -F "$target/resources.ap_"

# The committed R classes of the app and of coordinatorlayout stay; the libraries' are generated.
(cd "$raw" && find . -name R.java) | while read -r r; do
  case "$r" in ./com/galvitia/boss/R.java|./androidx/coordinatorlayout/R.java) continue ;; esac
  mkdir -p "$out/$(dirname "$r")"
  cp "$raw/$r" "$out/$r"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.galvitia.boss
EOF
