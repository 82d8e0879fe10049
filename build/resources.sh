#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (Maven puts no AAR on a class path), puts their classes into the
# build output, and links the app's resources with theirs through Debian's aapt: R.java for the app
# and for each library whose classes read an R (it ships an R.txt), a resources apk, and the test_config.properties through which
# Robolectric finds both. Called by the pom: resources.sh AAR_DIR R_DIR CLASSES_DIR TARGET_DIR
set -euo pipefail
aars=$1 rdir=$2 classes=$3 target=$4
top=$(cd "$(dirname "$0")/.." && pwd)
res=(-S "$top/src/main/res")
packages=()
mkdir -p "$classes" "$rdir"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads ids only in the <item type="id"> form
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then # its classes read their own R
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# Robolectric's own AARs (androidx.test) go on the test class path
for aar in "$target"/test-aars/*.aar; do
  unzip -qo "$aar" classes.jar -d "${aar%.aar}"
  unzip -qo "${aar%.aar}/classes.jar" -d "$target/test-classes"
done
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.tb.topbetgaming
PROPS
