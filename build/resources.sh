#!/usr/bin/env bash
# Android resources for the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks each AAR that Maven copied into target/aars (its classes into target/classes), links all
# resources with Debian's aapt2 against framework-res.apk into the app's R and a resource apk, writes
# an R class for each library package from that library's R.txt with the linked ids, and writes the
# test_config.properties through which Robolectric finds the resources and the manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
rm -rf "$T/aar" "$T/flat" "$GEN"
mkdir -p "$T/aar" "$T/flat" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

links=()
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar)
  d=$T/aar/$n
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$T/flat/$n.zip"
    links+=(-R "$T/flat/$n.zip")
  fi
done
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
aapt2 link -I "$FW" --manifest src/main/AndroidManifest.xml --auto-add-overlay "${links[@]}" \
  -R "$T/flat/app.zip" --java "$GEN" --output-text-symbols "$T/R.txt" -o "$T/resources.ap_"

# One R class a library package, holding that library's symbols with the ids linked above.
for d in "$T"/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  out=$GEN/${pkg//.//}/R.java
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
    FNR == 1 { print "package " pkg ";\n\npublic final class R {" }
    ($2 " " $3) in val {
      if ($2 != cur) { if (cur != "") print "  }"; print "  public static final class " $2 " {"; cur = $2 }
      print "    public static final " $1 " " $3 " = " val[$2 " " $3] ";"
    }
    END { if (cur != "") print "  }"; print "}" }' "$T/R.txt" <(sort -k2,2 -s "$d/R.txt") > "$out"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obvalin
PROPS
