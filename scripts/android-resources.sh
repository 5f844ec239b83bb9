#!/bin/sh
# Run by Maven before compiling. Maven puts no AAR on a class path: this unpacks each AAR that
# Maven copied to target/aar-files, puts its classes.jar into target/classes, packages the app's
# resources with those of appcompat and core into target/resources.ap_ (read by Robolectric), and
# generates R for androidx.appcompat and androidx.core, which read their own R.
set -eu
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aars" "$target/classes"
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$target/aars/$name"
    unzip -q -o "$aar" -d "$target/aars/$name"
    if [ -f "$target/aars/$name/classes.jar" ]; then
        unzip -q -o "$target/aars/$name/classes.jar" -d "$target/classes"
    fi
done
resources="-M src/main/AndroidManifest.xml -S src/main/res -S $target/aars/appcompat/res -S $target/aars/core/res --auto-add-overlay -I $framework"
aapt package -f $resources -F "$target/resources.ap_"
for package in androidx.appcompat androidx.core; do
    out="$target/generated-sources/r-$package"
    mkdir -p "$out"
    aapt package -f -m $resources --custom-package "$package" -J "$out"
done
