#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res/ for aapt) and runs aapt over src/main/res
# and the libraries' res/: it writes the R classes, and the compiled resources that Robolectric reads.
# Usage: build-res.sh TARGET_DIR (called by the pom in generate-sources)
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aar_dir=$target/aar
gen=$target/generated-sources/r
mkdir -p "$aar_dir" "$gen" "$target/classes"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out=$aar_dir/$name
  if [ ! -d "$out" ]; then
    mkdir -p "$out"
    unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$out" || [ $? -eq 11 ]
    if [ -d "$out/res" ]; then
      # aapt1 does not know the <id name=".."/> tag of newer values files, nor a format given to an android: attr
      find "$out/res" -name '*.xml' -path '*values*' -exec sed -i -E -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
      # nor an @id/ that no file declares before it (aapt2 makes those ids)
      find "$out/res" -name '*.xml' -path '*layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
  fi
  case $name in
    monitor-*) continue ;; # test-only: surefire puts its classes.jar on the test class path
  esac
  [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    res_args+=(-S "$out/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
done
# the stand-in SDK core's own resources (stubs/instabug), read through its R classes
res_args+=(-S "$base/stubs/instabug/res")
packages+=(com.instabug.featuresrequest com.instabug.survey)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
