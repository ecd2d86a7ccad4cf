#!/bin/bash
# Runs in Maven's generate-sources phase (pom.xml): unpacks the .aar libraries, makes R and the resource apk
# with Debian's aapt, writes Robolectric's test_config.properties, and copies the sources in the build
# (src/main/java less the files listed in build/excluded.txt) to target/included-java.
set -euo pipefail
T=${1:-target}
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  # A marker in target/classes tells that this .aar's classes are there (target/classes may be cleaned alone).
  marker="$T/classes/.aar-$(basename "$aar" .aar)"
  if [ ! -f "$marker" ] || [ "$aar" -nt "$marker" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$T/classes"; done
    touch "$marker"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# R is also made for the packages whose R the code names without a library here (com.facebook, org.webrtc)
pkgs+=(com.facebook org.webrtc)
extra=$(IFS=:; echo "${pkgs[*]}")
# The assets: src/main/assets, and the built-in content database made from its SQL script
# (src/main/database/youcammakeup.sql) with python3's sqlite3, where BuiltInHelper copies it from.
rm -rf "$T/assets"; mkdir -p "$T/assets/makeup"; cp -R src/main/assets/. "$T/assets/"
python3 -c 'import sqlite3, sys; db = sqlite3.connect(sys.argv[2]); db.executescript(open(sys.argv[1], encoding="utf-8").read()); db.commit(); db.close()' \
  src/main/database/youcammakeup.sql "$T/assets/makeup/youcammakeup.sqlite"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$T/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor
PROPS

# The sources in the build: every .java and .kt file under src/main/java but those listed in build/excluded.txt.
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) > "$T/all-sources.txt"
grep -v '^#' build/excluded.txt | cut -f1 | sed '/^$/d' | sort -u > "$T/excluded-sources.txt"
comm -23 "$T/all-sources.txt" "$T/excluded-sources.txt" > "$T/included-sources.txt"
rm -rf "$T/included-java"; mkdir -p "$T/included-java"
tar -C src/main/java -cf - -T "$T/included-sources.txt" | tar -C "$T/included-java" -xf -
echo "prepare: $(wc -l < "$T/included-sources.txt") of $(wc -l < "$T/all-sources.txt") source files in the build"
