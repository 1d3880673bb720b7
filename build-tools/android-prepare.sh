#!/usr/bin/env bash
# Puts the classes of each AAR that Maven copied on the class paths and makes R and the resource
# package with Debian's aapt. Called by Maven in generate-sources: $1 = target dir, $2 = framework-res.apk.
set -e
out=$1; framework=$2; root=$(cd "$(dirname "$0")/.." && pwd); d=$out/aars
for kind in main test; do
  dest=$out/classes; [ $kind = test ] && dest=$out/test-classes
  mkdir -p "$dest"
  for a in "$d/$kind"/*.aar; do
    [ -e "$a" ] || continue
    x=$d/x/$(basename "$a" .aar)
    rm -rf "$x"; mkdir -p "$x"
    unzip -q -o "$a" -d "$x"
    if [ -f "$x/classes.jar" ]; then unzip -q -o "$x/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
  done
done
res=()
for p in appcompat-v7 recyclerview-v7 support-compat coordinatorlayout support-media-compat; do
  res+=(-S "$d/x/com.android.support.$p-28.0.0/res")
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_"
