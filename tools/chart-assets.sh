#!/usr/bin/env bash
# Fetches the chart libraries that the report charts load (jQuery 3.4.1, Raphael, Morris) from the
# npm registry, as pinned in tools/chart-assets/package-lock.json, and copies them into assets/js and
# assets/css, where aapt packs them next to the committed chart pages. The copies are not committed.
set -e -o pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DIR=$ROOT/tools/chart-assets
copies=(
  "jquery/dist/jquery.min.js:js/jquery-3.4.1.min.js"
  "raphael/raphael.min.js:js/raphael-min.js"
  "morris.js/morris.min.js:js/morris.min.js"
  "morris.js/morris.css:css/morris.css"
)
missing=0
for c in "${copies[@]}"; do [ -f "$ROOT/assets/${c#*:}" ] || missing=1; done
[ $missing = 1 ] || exit 0
if ! command -v npm >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq npm
fi
npm ci --prefix "$DIR" --no-audit --no-fund --loglevel=error
mkdir -p "$ROOT/assets/js" "$ROOT/assets/css"
for c in "${copies[@]}"; do cp "$DIR/node_modules/${c%%:*}" "$ROOT/assets/${c#*:}"; done
