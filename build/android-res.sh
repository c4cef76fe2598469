#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the AARs Maven downloaded (classes onto the
# class path, resources beside them), links src/main/res with every AAR's res into R and a resource
# APK with Debian's aapt, and tells Robolectric where the manifest and that APK are.
set -euo pipefail
framework=$1
top=$(cd "$(dirname "$0")/.." && pwd)
t=${2:-$top/target}
mkdir -p "$t/aapt" "$t/classes" "$t/test-classes/com/android/tools" "$t/aars" "$t/generated-sources/r"

# unpack LIST DEST: each AAR once into target/aars, its jars into DEST; prints the unpacked folders
unpack() {
  tr ':' '\n' < "$1" | while read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    d=$t/aars/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
      # aapt v1 does not read aapt2's <id name=".."/> shorthand nor API 31's android:lStar
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} + 2>/dev/null || true
      find "$d/res" -name '*.xml' -path '*color*' -exec sed -i -e 's#android:lStar="[^"]*"##g' {} + 2>/dev/null || true
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
    done
    echo "$d"
  done
}

main=$(unpack "$t/aar-main.txt" "$t/classes")
tr ':' '\n' < "$t/aar-test.txt" | grep -v -x -F -f <(tr ':' '\n' < "$t/aar-main.txt") | paste -sd: > "$t/aar-test-only.txt" || true
unpack "$t/aar-test-only.txt" "$t/test-classes" > /dev/null

res=(-S "$top/src/main/res")
pkgs=()
for d in $main; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# aapt links against framework-res of API 29: drop manifest attributes it does not know
known=$t/framework-attrs.txt
[ -s "$known" ] || aapt dump resources "$framework" | sed -n 's/.*android:attr\/\([A-Za-z_]*\):.*/\1/p' | sort -u > "$known"
python3 - "$top/src/main/AndroidManifest.xml" "$known" "$t/aapt/AndroidManifest.xml" <<'PY'
import re, sys
text = open(sys.argv[1], encoding="utf-8").read()
known = set(open(sys.argv[2]).read().split())
text = re.sub(r'\s+android:([A-Za-z_]+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known else "", text)
open(sys.argv[3], "w", encoding="utf-8").write(text)
PY

aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.normelix.movie
PROPS
