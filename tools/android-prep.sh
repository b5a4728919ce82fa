#!/usr/bin/env bash
# Prepares the Android parts of the Maven build (no Android SDK, no Gradle):
# unpacks the AARs onto the class path, links res/ and assets/ with Debian's aapt,
# writes R.java for the app and for every library, and the Robolectric test config.
# Usage: android-prep.sh <basedir> <builddir> <artifactId>
set -e -o pipefail
ROOT=$1; OUT=$2; NAME=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$OUT/generated-sources/aapt
mkdir -p "$OUT"

# 1. Unpack the AARs when their list changed.
lists="$(cat "$OUT/aar-main.txt" 2>/dev/null; echo; cat "$OUT/aar-test.txt" 2>/dev/null)"
if [ "$lists" != "$(cat "$OUT/aar.stamp" 2>/dev/null)" ]; then
  rm -rf "$OUT/aar" "$OUT/aar-test-classes" "$OUT/classes" "$OUT/aapt.stamp"
  mkdir -p "$OUT/classes" "$OUT/aar-test-classes"
  for kind in main test; do
    dest=$OUT/classes; [ $kind = test ] && dest=$OUT/aar-test-classes
    tr ':' '\n' < "$OUT/aar-$kind.txt" | while read -r aar || [ -n "$aar" ]; do
      [ -n "$aar" ] || continue
      dir=$OUT/aar/$kind/$(basename "$aar" .aar)
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" || true
      done
      # aapt v1 cannot read some AAPT2-era resource syntax; patch the unpacked copy.
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -pi -e \
          's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="$1"#g; s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="$1"#g'
        if [ -f "$dir/R.txt" ]; then
          declared=$(grep -rhoE '<item type="id" name="[^"]*"|<item name="[^"]*" type="id"' "$dir/res" 2>/dev/null \
            | grep -oE 'name="[^"]*"' | sed -E 's/name="(.*)"/\1/' | sort -u || true)
          mkdir -p "$dir/res/values"
          {
            echo '<?xml version="1.0" encoding="utf-8"?><resources>'
            { grep -E '^int id ' "$dir/R.txt" || true; } | awk '{print $3}' | sort -u | while read -r id; do
              grep -qxF "$id" <<<"$declared" || echo "<item type=\"id\" name=\"$id\"/>"
            done
            echo '</resources>'
          } > "$dir/res/values/zz_prep_ids.xml.tmp"
          mv "$dir/res/values/zz_prep_ids.xml.tmp" "$dir/res/values/zz_prep_ids.xml"
        fi
      fi
    done
  done
  echo "$lists" > "$OUT/aar.stamp"
fi

# 2. aapt: link the app's res/ and assets/ over the libraries' res/, when any input changed.
inputs="$( (cat "$OUT/aar.stamp"; find "$ROOT/res" "$ROOT/assets" "$ROOT/AndroidManifest.xml" -type f -printf '%p %T@ %s\n' 2>/dev/null || true) | md5sum)"
if [ "$inputs" != "$(cat "$OUT/aapt.stamp" 2>/dev/null)" ] || [ ! -f "$OUT/$NAME.ap_" ]; then
  rm -rf "$GEN"; mkdir -p "$GEN" "$OUT/aapt-symbols"
  args=(package -f -m --auto-add-overlay -M "$ROOT/AndroidManifest.xml" -I "$FRAMEWORK"
        -J "$GEN" --output-text-symbols "$OUT/aapt-symbols" -F "$OUT/$NAME.ap_" -S "$ROOT/res")
  [ -d "$ROOT/assets" ] && args+=(-A "$ROOT/assets")
  libs=()
  tr ':' '\n' < "$OUT/aar-main.txt" | while read -r aar || [ -n "$aar" ]; do echo "$aar"; done > "$OUT/aar-order.txt"
  while read -r aar; do
    [ -n "$aar" ] || continue
    dir=$OUT/aar/main/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
    libs+=("$dir")
  done < "$OUT/aar-order.txt"
  echo "aapt ${args[*]}" > "$OUT/aapt.cmd"
  aapt "${args[@]}" > "$OUT/aapt.log" 2>&1 || { cat "$OUT/aapt.log" >&2; exit 1; }
  # One small R.java per library, from its R.txt and the app's linked ids.
  python3 - "$OUT/aapt-symbols/R.txt" "$GEN" "${libs[@]}" <<'EOF'
import os, re, sys
symbols, gen, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
app = {}
for line in open(symbols):
    parts = line.split(None, 3)
    if len(parts) == 4:
        app[(parts[1], parts[2])] = (parts[0], parts[3].strip())
done = set()
for lib in libs:
    man, rtxt = os.path.join(lib, 'AndroidManifest.xml'), os.path.join(lib, 'R.txt')
    if not (os.path.isfile(man) and os.path.isfile(rtxt)):
        continue
    m = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read())
    if not m or m.group(1) in done or m.group(1) == 'com.rallalin.ireap':
        continue
    pkg = m.group(1); done.add(pkg)
    types = {}
    for line in open(rtxt):
        parts = line.split(None, 3)
        if len(parts) < 3 or (parts[1], parts[2]) not in app:
            continue
        kind, value = app[(parts[1], parts[2])]
        types.setdefault(parts[1], []).append('    public static %s %s = %s;' % (kind, parts[2], value))
    if not types:
        continue
    path = os.path.join(gen, *pkg.split('.'))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, 'R.java'), 'w') as out:
        out.write('package %s;\n\npublic final class R {\n' % pkg)
        for t in sorted(types):
            out.write('  public static final class %s {\n%s\n  }\n' % (t, '\n'.join(types[t])))
        out.write('}\n')
EOF
  echo "$inputs" > "$OUT/aapt.stamp"
fi

# 3. Robolectric's test config.
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/AndroidManifest.xml
android_resource_apk=$OUT/$NAME.ap_
android_merged_assets=$ROOT/assets
android_custom_package=com.rallalin.ireap
EOF
