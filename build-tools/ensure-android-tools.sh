#!/usr/bin/env bash
# Makes sure Debian's aapt, the framework resource apk and unzip are installed.
# Called by the Maven build (generate-sources); safe to call again: it does
# nothing when everything is already there.
set -euo pipefail

FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
need=()
command -v aapt  >/dev/null 2>&1 || need+=(aapt)
[ -f "$FRAMEWORK_RES" ]          || need+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || need+=(unzip)

if [ ${#need[@]} -eq 0 ]; then
  exit 0
fi

echo "ensure-android-tools: installing ${need[*]} with apt-get" >&2
if [ "$(id -u)" -ne 0 ]; then
  SUDO=sudo
else
  SUDO=
fi
export DEBIAN_FRONTEND=noninteractive
$SUDO apt-get update -q >/dev/null
$SUDO apt-get install -y -q --no-install-recommends "${need[@]}" >/dev/null
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] && command -v unzip >/dev/null
