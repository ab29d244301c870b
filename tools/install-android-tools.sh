#!/usr/bin/env bash
# Installs what tools/android-res.sh needs, if missing: Debian's aapt (aapt v1 from Android 10,
# API 29), the API 29 framework-res.apk that aapt links against, and unzip.
set -euo pipefail
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
if command -v aapt >/dev/null 2>&1 && command -v unzip >/dev/null 2>&1 && [ -f "$FRAMEWORK_RES" ]; then
  exit 0
fi
if [ "$(id -u)" != 0 ] || ! command -v apt-get >/dev/null 2>&1; then
  echo "missing: run (as root) apt-get install aapt android-framework-res unzip" >&2
  exit 1
fi
export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq aapt android-framework-res unzip >/dev/null
