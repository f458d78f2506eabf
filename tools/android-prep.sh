#!/usr/bin/env bash
# Run by exec-maven-plugin (generate-sources) from the project dir; $1 = JDK bin dir.
# target/aar/{main,test}/*.aar (fetched by maven-dependency-plugin:copy) ->
#   classes.jar contents merged into target/classes (main) / target/test-classes (test);
#   res of all AARs + src/main/AndroidManifest.xml -> target/resources.apk + R classes for the app
#   and every library package (aapt --extra-packages), compiled into target/classes;
#   target/test-classes/com/android/tools/test_config.properties for Robolectric's binary resources.
set -euo pipefail
JBIN=$1; T=$PWD/target; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$JBIN/jar" xf "$1"); fi; }
rm -rf "$T/aar/x" "$T/res" "$T/generated-sources/r"; mkdir -p "$T/aar/x" "$T/res" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
S=(); PKGS=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    n=$(basename "$aar" .aar); d=$T/aar/x/$n; mkdir -p "$d"; x "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" "$dest"; done
    [ -d "$d/res" ] && { cp -r "$d/res" "$T/res/$n"; S+=(-S "$T/res/$n"); }
    [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
# Debian's aapt (v1) has no <id name=".."/> shorthand; its framework-res.apk is API 29, so no android:lStar.
find "$T/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/name="android:lStar"/d' {} +
APPRES=(); [ -d src/main/res ] && APPRES=(-S src/main/res)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${APPRES[@]}" "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -I $FW -J "$T/generated-sources/r" -F "$T/resources.apk"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: alias it to the library's own lStar attr.
find "$T/generated-sources/r" -name R.java -exec sed -i 's/^\(\s*public static final int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' {} +
# The app's own R.java (src/main/java) keeps its ids; public.xml pins them in the apk.
rm -f "$T/generated-sources/r/com/draritro/yecircle/R.java"
"$JBIN/javac" -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$T/resources.apk" \
  > "$T/test-classes/com/android/tools/test_config.properties"
