#!/bin/bash
# Unpacks the AARs, puts their classes into target/classes, and builds R.java + resources.ap_
# with Debian's aapt (v1).
# usage: android-res.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1; target=$2; framework=$3
classes="$target/classes"; aars="$target/aar"
mkdir -p "$classes" "$aars" "$target/generated-sources/r"
res_args=(); pkgs=()
for f in "$target"/aar-files/*.aar; do
  d="$aars/$(basename "$f" .aar)"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    # classes.jar (+ libs/*.jar) into target/classes, META-INF included (*.kotlin_module)
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$classes" && jar xf "$j")
    done
    # aapt2-only syntax -> aapt1: <id name="x"/> becomes <item type="id" name="x"/>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
rm -f "$classes/META-INF/MANIFEST.MF"
# framework-res.apk is Android 10 (API 29): drop AAR values that name newer android:attrs (e.g. android:lStar)
known="$target/framework-attrs.txt"
[ -f "$known" ] || aapt dump resources "$framework" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$known"
grep -rhoE 'name="android:[A-Za-z0-9_]+"' "$aars"/*/res 2>/dev/null | sed 's/name="android:\(.*\)"/\1/' | sort -u \
  | comm -23 - "$known" | while read -r attr; do
    echo "android-res.sh: android:$attr is not in $framework, dropping its uses"
    grep -rlE "name=\"android:$attr\"" "$aars"/*/res | xargs sed -i "/name=\"android:$attr\"/d"
  done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'com.jalvodor.messenger' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages "$extra"
