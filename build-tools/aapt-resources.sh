#!/usr/bin/env bash
# Unpacks the AARs Maven resolved and compiles the app's res/ together with the
# AARs' res/ folders with Debian's aapt. Produces:
#   target/android/exploded/{main,test}/NN-<artifact>-<version>/  (classes.jar, res/, ...)
#   target/generated-sources/r/**/R.java  (the app's R, plus an R for every
#       library package whose classes reference their own R)
#   target/android/resources.ap_           (resource apk Robolectric loads)
#   target/android/R.txt                    (symbol list, for reference)
# Usage: aapt-resources.sh <target dir> <AndroidManifest.xml> <app res dir> <app package>
set -euo pipefail

TARGET=$1
MANIFEST=$2
APP_RES=$3
APP_PACKAGE=$4
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
ANDROID_DIR=$TARGET/android
GEN_DIR=$TARGET/generated-sources/r
EXPLODED=$ANDROID_DIR/exploded

rm -rf "$EXPLODED" "$GEN_DIR"
mkdir -p "$EXPLODED/main" "$EXPLODED/test" "$GEN_DIR"

# aars-*.txt come from maven-dependency-plugin:build-classpath: one line of
# ':'-separated paths in Maven's class path order (declaration order, each
# library before its own dependencies); aapt lets the first -S win a clash.
explode() {  # <list file> <dest dir>
  local list=$1 dest=$2 i=0 aar name aars
  [ -s "$list" ] || return 0
  IFS=: read -r -a aars < "$list" || true   # no final newline: read returns 1
  for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    i=$((i + 1))
    # index prefix: android.arch.core:runtime and android.arch.lifecycle:runtime
    # are both runtime-1.1.1.aar
    name=$(printf '%02d-%s' "$i" "$(basename "$aar" .aar)")
    mkdir -p "$dest/$name"
    unzip -q -o "$aar" -d "$dest/$name"
  done
}
explode "$ANDROID_DIR/aars-main.txt" "$EXPLODED/main"
explode "$ANDROID_DIR/aars-test.txt" "$EXPLODED/test"

res_args=()
packages=()
for dir in "$EXPLODED"/main/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] || continue
  case " ${packages[*]-} " in *" $pkg "*) continue ;; esac
  # does any class of this AAR use <pkg>.R ?  (grep -c, not -q: with
  # pipefail an early-exiting grep would fail the pipeline through SIGPIPE)
  refs=0
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    n=$(unzip -p "$jar" '*.class' 2>/dev/null | grep -a -c -F "${pkg//.//}/R\$") || true
    refs=$((refs + ${n:-0}))
  done
  [ "$refs" -gt 0 ] && packages+=("$pkg")
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
echo "aapt: res/ of $(( ${#res_args[@]} / 2 )) AARs; library R packages: ${packages[*]-none}"

# --auto-add-overlay: resources that exist only in a later -S (all library
# ones) are added instead of rejected.  -I: aapt cannot read android-all.jar.
aapt package -f -m \
  -M "$MANIFEST" \
  -S "$APP_RES" "${res_args[@]}" \
  --auto-add-overlay \
  "${extra[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN_DIR" \
  --output-text-symbols "$ANDROID_DIR" \
  -F "$ANDROID_DIR/resources.ap_"
