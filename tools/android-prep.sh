#!/bin/bash
# Prepares Android bits for a plain-Maven build (run by exec-maven-plugin in generate-sources):
#  1. unpacks classes.jar (+ libs/*.jar) of every resolved AAR into target/classes (so javac, kotlinc
#     and surefire see them: Maven puts no AAR on a class path)
#  2. links app res and assets + AAR res with Debian's aapt (API-29 framework-res) into target/android/resources.apk
#  3. writes R.java for every AAR package (ids matching the apk) into target/generated-sources/aapt;
#     the app's own R is the hand-written com.taltarex.uniplugin.R, so the manifest package's R is dropped.
set -euo pipefail
BASE=${1:?basedir}; AAR_LIST=${2:?file with ':'-separated AAR paths}; CLASSES=${3:?classes output dir}
OUT=$BASE/target/android; GEN=$BASE/target/generated-sources/aapt
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
rm -rf "$OUT/aars" "$GEN" "$OUT/gen-all"; mkdir -p "$OUT/aars" "$CLASSES" "$GEN" "$OUT/gen-all"
RES_ARGS=(); PKGS=()
IFS=':' read -r -a AARS < "$AAR_LIST" || true   # the file has no final newline
for aar in "${AARS[@]}"; do
  [ -n "$aar" ] || continue
  d=$OUT/aars/$(basename "$aar" .aar); mkdir -p "$d"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' -d "$CLASSES" 2>/dev/null; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
# aapt (v1) does not know the <id name=.../> shorthand that newer AARs use
find "$OUT/aars" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
# androidx.core >= 1.7 declares <attr name="android:lStar"/> (API 31) in styleable ColorStateListItem; the
# API-29 framework-res lacks it, so drop it here and alias the index to the library's own lStar below
find "$OUT/aars" -path '*/res/values*' -name '*.xml' -exec sed -i -E '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
APP_RES=(); [ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
[ -d "$BASE/src/main/assets" ] && APP_RES+=(-A "$BASE/src/main/assets")
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f --auto-add-overlay -M "$MANIFEST" "${APP_RES[@]}" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" ${EXTRA:+--extra-packages "$EXTRA"} -m -J "$OUT/gen-all" -F "$OUT/resources.apk"
# keep the library R classes, drop the app's generated R (the hand-written one is used)
(cd "$OUT/gen-all" && find . -name R.java ! -path "./${APP_PKG//.//}/R.java" -exec cp --parents {} "$GEN" \;)
find "$GEN" -name R.java -exec sed -i -E 's#^([[:space:]]*)public static final int ColorStateListItem_lStar ?= ?([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +
cp "$MANIFEST" "$OUT/AndroidManifest.xml"
echo "android-prep: ${#AARS[@]} AARs unpacked, resources.apk linked, R for: $EXTRA"
