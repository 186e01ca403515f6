#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path and
# links the app's, Capacitor's and the AARs' resources with aapt into target/resources.apk.
set -eu
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/gen $t/assets
mkdir -p $t/aar-x $t/gen $t/assets $t/classes $t/test-classes
cp -r $cap/assets/. $t/assets/
res=(-S src/main/res -S $cap/res)
pk=com.getcapacitor.android
for a in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    # Robolectric's test-only AAR goes on the test class path.
    case $(basename "$a") in monitor-* | espresso-*) k=$t/test-classes ;; *) k=$t/classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $k; fi
    done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." $t/assets/; fi
    pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
# aapt v1 reads no <id name="x"/> in values files.
find $t/aar-x -path '*/res/values*' -name '*.xml' \
    -exec sed -i 's/<id name="\([^"]*\)"[ ]*\/>/<item type="id" name="\1"\/>/g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A $t/assets --extra-packages "$pk" -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/gen -F $t/resources.apk
# The app's R is src/main/java/nl/ralneza/app/R.java; public.xml pins its ids.
mv $t/gen/nl/ralneza/app/R.java $t/R.java.aapt
