#!/bin/bash
# Build step run by Maven (generate-sources): unpacks target/aar/*.aar, merges their classes into target/classes and
# compiles the app's and the libraries' resources with Debian's aapt (v1) into target/resources.apk and R.java files.
# Usage: android-resources.sh <maven local repository>
set -euo pipefail
cd "$(dirname "$0")/.."
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] ||
  { echo "android-resources.sh: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
FW=/usr/share/android-framework-res/framework-res.apk
AA=$1/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
# Nothing to do when the compiled resources are newer than every input.
if [ -f target/resources.apk ] && [ -f target/classes/androidx/core/R.class ] &&
   [ -z "$(find src/main/AndroidManifest.xml src/main/res src/main/assets target/aar scripts -newer target/resources.apk | head -1)" ]; then
  exit 0
fi
S=() P=()
mkdir -p target/classes target/generated-sources/r target/android-ext/res/values
for f in target/aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$f" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || [ $? = 11 ]
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/versions/*' module-info.class -d target/classes 2>/dev/null || [ $? = 11 ]; }
  done
  if [ -d "$d/res" ]; then
    S+=(-S "$d/res")
    # aapt2-only syntax -> aapt1: <id name=x/> shorthand, format= on references to framework attrs, % dimens
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # aapt2 <macro>: inline @macro/x references, drop the definitions
    if grep -qs '<macro ' "$d"/res/values/*.xml; then
      sed -n -E 's#^\s*<macro name="([^"]+)">([^<]*)</macro>.*#s|@macro/\1(["<])|\2\\1|g#p' "$d"/res/values/*.xml > "$d/macros.sed"
      find "$d/res" -name '*.xml' -exec sed -i -E -f "$d/macros.sed" -e '/<macro /d' {} +
    fi
    # forward @id references inside layouts (aapt2 allows, aapt1 needs @+id)
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  [ -s "$d/R.txt" ] && P+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

# Debian's framework-res.apk is API 29: the API 30-35 public symbols AndroidX uses (android:lStar, system colours ...)
# go into a second "android" package, with their real ids read from android-all 15's android.R.
E=target/android-ext
if [ ! -f target/android-ext.apk ]; then
  T=$(mktemp -d); trap 'rm -rf "$T"' EXIT
  aapt dump resources $FW | sed -n 's/.*spec resource 0x[0-9a-f]* android:\([a-z]*\/[^:]*\):.*/\1/p' | sort -u > "$T/fw29.txt"
  for t in attr color dimen bool string id integer drawable; do
    javap -constants -cp "$AA" "android.R\$$t" | sed -n "s/.*public static final int \([A-Za-z0-9_]*\) = \(-\?[0-9]*\);/$t\/\1 \2/p"
  done | sort > "$T/r35.txt"
  join -v1 "$T/r35.txt" "$T/fw29.txt" | awk '
   BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
   { split($1, a, "/"); t = a[1]; n = a[2]; id = sprintf("0x%08x", $2)
     if (t == "attr") d = "<attr name=\"" n "\" />"
     else if (t == "id") d = "<item type=\"id\" name=\"" n "\" />"
     else if (t == "color" || t == "drawable") d = "<" t " name=\"" n "\">#00000000</" t ">"
     else if (t == "dimen") d = "<dimen name=\"" n "\">0dp</dimen>"
     else if (t == "bool") d = "<bool name=\"" n "\">false</bool>"
     else if (t == "integer") d = "<integer name=\"" n "\">0</integer>"
     else d = "<string name=\"" n "\"></string>"
     print "  " d "\n  <public type=\"" t "\" name=\"" n "\" id=\"" id "\" />" }
   END { print "</resources>" }' > $E/res/values/public.xml
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $E/AndroidManifest.xml
  aapt package -f -x -M $E/AndroidManifest.xml -S $E/res -F target/android-ext.apk
fi

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${S[@]}" \
  -I $FW -I target/android-ext.apk \
  -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${P[*]}"):net.alrato.omnisinterface" \
  -F target/resources.apk 2>&1 | { grep -vE '^ResourceType W|^Invalid ID 0x00000000' || true; }
