#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun-plugin in generate-sources, from the
# project root). Maven puts no AAR on a class path and there is no Android SDK here, so this:
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aars: its classes.jar and
#     libs/*.jar into target/android-classes (kotlinc and surefire read that folder);
#  2. links the app's resources, a copy of each AAR's res/ and the assets into one resource APK
#     with Debian's aapt (target/meow-res.apk), and generates R.java for every AAR package
#     (the app's own R.java stays the one in src/main/java);
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where the manifest
#     and the resource APK are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/android-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/android-classes"
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt is older than these AARs: it wants ids declared as <item type="id"> and
    # doesn't know android:lStar (API 31), which is put back into the generated R below.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' \
      -e 's#android:lStar="[^"]*"##g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/meow-res.apk" \
  --extra-packages "$extra"
rm -f "$T/generated-sources/r/ink/lss/meow/R.java"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar when it inflates a colour
# state list: add the framework attribute (id 0x01010647) back, keeping the array sorted.
python3 - "$T/generated-sources/r" <<'EOF'
import pathlib, re, sys
LSTAR = 0x01010647
for path in pathlib.Path(sys.argv[1]).rglob("R.java"):
    src = path.read_text()
    m = re.search(r"public static final int\[\] ColorStateListItem = \{([^}]*)\};", src)
    if not m or "ColorStateListItem_android_lStar" in src:
        continue
    ids = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", m.group(1))]
    at = sum(1 for i in ids if i < LSTAR)
    ids.insert(at, LSTAR)
    src = src[:m.start(1)] + " " + ", ".join("0x%08x" % i for i in ids) + " " + src[m.end(1):]
    def shift(f):
        n = int(f.group(2))
        return f"{f.group(1)}{n + 1 if n >= at else n};"
    src = re.sub(r"(public static final int ColorStateListItem_\w+ ?= ?)(\d+);", shift, src)
    src = src.replace("public static final int[] ColorStateListItem =",
                      f"public static final int ColorStateListItem_android_lStar = {at};\n"
                      "        public static final int[] ColorStateListItem =", 1)
    path.write_text(src)
EOF

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/meow-res.apk
android_custom_package=ink.lss.meow
EOF
