#!/bin/bash
# Unpacks the AAR dependencies onto the class path and makes R and the resource package with aapt.
# Called by pom.xml (generate-sources); $1 is Debian's framework-res.apk.
set -euo pipefail
T=target
U=$T/aar-unpacked
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
if [ ! -f $U/.stamp ] || [ -n "$(find $T/aars $T/test-aars -newer $U/.stamp -name '*.aar')" ]; then
  rm -rf $U; mkdir -p $U
  for aar in $T/aars/*.aar $T/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    out=$T/classes
    case "$aar" in $T/test-aars/*) [ -f $T/aars/$name.aar ] && continue; out=$T/test-classes;; esac
    d=$U/$name
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qq -o "$jar" -d $out -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
    done
    if [ -d "$d/res" ]; then
      # aapt 10 knows neither <id name="x"/> nor android:lStar (API 31)
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>##g' -e 's# android:lStar="[^"]*"##g' {} +
    fi
  done
  touch $U/.stamp
fi
args=() packages=()
for d in $U/*/; do
  [ -d "$d/res" ] && [ -f $T/aars/$(basename "$d").aar ] || continue
  args+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" \
  -S src/main/res "${args[@]}" -A src/main/assets --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
# core reads ColorStateListItem_android_lStar on API 31+; alias it to the lStar attribute aapt kept
find $T/generated-sources/r -name R.java -exec sed -i -E \
  's#(public static final int ColorStateListItem_lStar = ([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar = \2;#' {} +
