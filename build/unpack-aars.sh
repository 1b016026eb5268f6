#!/usr/bin/env bash
# Explodes every AAR of folder $1 into $2/<name> and unzips its classes (classes.jar, libs/*.jar) into $3.
# Debian's aapt (v1, API-29 framework) cannot read two things in the AARs' values XML, rewritten here:
# aapt2's <id name="x"/> becomes <item name="x" type="id"/>, and lines naming android:lStar (API 31) go.
set -euo pipefail
aars=$1 exploded=$2 classes=$3
mkdir -p "$exploded" "$classes"
for aar in "$aars"/*.aar; do
    dir="$exploded/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    fi
done
