#!/usr/bin/env bash
# Packages the app with Debian's aapt (v1) against Debian's framework-res.apk (android-all's resources.arsc is
# not readable by it): the manifest and res of $1, every exploded AAR's res of $2 as overlays, and the assets of
# $1 into $3/resources.ap_, the resource apk that Robolectric loads. It writes R.java into $4 for the app and for
# every AAR package (-m keeps them apart), with one merged id space.
set -euo pipefail
src=$1 exploded=$2 target=$3 gen=$4
assets="$target/assets"
rm -rf "$assets" && mkdir -p "$assets" "$gen"
if [ -d "$src/assets" ]; then cp -r "$src/assets/." "$assets"; fi
res=()
if [ -d "$src/res" ]; then res+=(-S "$src/res"); fi
packages=()
for dir in "$exploded"/*/; do
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$assets" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)" \
    -J "$gen" -F "$target/resources.ap_"
