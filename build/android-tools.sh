#!/bin/sh
# Installs what the Maven build needs beyond Maven and the JDK: Debian's aapt (Android 10),
# the Android 10 framework-res.apk it links against, and unzip. Idempotent; run as root.
set -e
if command -v aapt >/dev/null 2>&1 && command -v unzip >/dev/null 2>&1 \
   && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
  exit 0
fi
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res unzip
