#!/bin/bash
# Unpacks the AAR dependencies (their classes onto the class path) and links the app's and their
# resources with Debian's aapt into target/app.ap_, generating the libraries' R classes.
set -e
cd "$(dirname "$0")"
t=target
gen=$t/generated-sources/aapt
rm -rf $t/aar $gen && mkdir -p $t/aar $t/classes $gen
res=() pkgs=()
for a in $t/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        # aapt 10 rejects the <id name="x"/> shorthand.
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml 2>/dev/null || true
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -J $gen \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R is the committed src/main/java/com/ellador/aitoytools/R.java.
rm -f $gen/com/ellador/aitoytools/R.java
