#!/usr/bin/env bash
# Installs what the build needs on a fresh Debian machine: Debian's aapt and the framework resources it links against.
set -e
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
command -v perl >/dev/null || need+=(perl)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
# The chart libraries of the report charts come from the npm registry (not committed).
bash "$(dirname "$0")/chart-assets.sh"
