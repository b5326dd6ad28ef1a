#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aars holds, puts their classes
# in target/classes and has Debian's aapt make R (for the app and each AAR) and the resource apk.
set -eu
cd "$(dirname "$0")/target"
rm -rf aar && mkdir -p aar classes generated-sources/r
res=() paket=()
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "../../$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd classes && jar xf "../$j")
    done
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        paket+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${paket[*]}")"
