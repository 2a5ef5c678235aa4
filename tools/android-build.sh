#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the AARs' classes on the class path, compiles
# the resources with Debian's aapt, checks the app's ids against src R.java and writes the
# Robolectric test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

unpack() { # $1 = folder of AARs, $2 = classes folder
  local aar name dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      # aapt1 rejects the short <id name=".."/> form.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
  done
  rm -rf "$2/META-INF/MANIFEST.MF" "$2/module-info.class"
}
unpack $T/aars/main $T/classes
unpack $T/aars/test $T/test-classes

RES_ARGS=()
PACKAGES=()
for dir in $T/aar/*/; do
  for aar in $T/aars/main/*.aar; do
    [ "$(basename "$aar" .aar)" = "$(basename "$dir")" ] || continue
    [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
    if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
      PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
GEN=$T/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" -I "$FRAMEWORK" -J "$GEN" -F $T/resources.ap_ \
  --extra-packages "$EXTRA"

# The app's own R.java is the first commit's; aapt must give exactly its ids.
APP_R=$GEN/com/telvadex/kidtvlock/R.java
python3 - "$APP_R" src/main/java/com/telvadex/kidtvlock/R.java <<'PY'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        if m: cls = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and cls != "styleable": out[(cls, m.group(1))] = int(m.group(2), 16)
    return out
built, given = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"{c}.{n}: R.java {v:#x}, aapt {built.get((c, n), 0):#x}" for (c, n), v in given.items() if built.get((c, n)) != v]
if bad:
    sys.exit("resource ids differ from R.java:\n  " + "\n  ".join(bad))
PY
rm -f "$APP_R"

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.telvadex.kidtvlock
PROPS
