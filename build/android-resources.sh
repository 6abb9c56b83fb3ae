#!/bin/bash
# Android side of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs' classes onto the class paths, makes the R classes of the app and of every
# library with Debian's aapt, and writes the resource package and test_config.properties that
# Robolectric reads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x
mkdir -p $T/classes $T/test-classes $T/gen-r

# Classes: unpacked once per set of AARs.
if [ ! -f $X/.done ] || [ -n "$(find $T/aar -newer $X/.done -name '*.aar')" ]; then
    rm -rf $X; mkdir -p $X
    for aar in $T/aar/all/*.aar; do
        name=$(basename "$aar" .aar); dir=$X/$name
        unzip -qo "$aar" -d "$dir"
        dest=$T/test-classes
        [ -f "$T/aar/main/$name.aar" ] && dest=$T/classes
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
        if [ -d "$dir/res" ]; then
            # aapt (v1) reads neither the <id/> shorthand, android:lStar (API 31) nor -v30+ folders.
            find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
                -e '/<attr name="android:lStar"\s*\/>/d' {} +
        fi
    done
    touch $X/.done
fi

# Resources: the app's and every library's, linked against Android's framework resources.
packages=(); resdirs=()
for dir in $X/*/; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf $T/gen-r; mkdir -p $T/gen-r
aapt package -f -m -J $T/gen-r -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -A src/main/assets --auto-add-overlay --extra-packages "$extra" -I $FRAMEWORK -F $T/resources.ap_

# The app's own R.java files (first commit) keep their numbers; aapt's app R is not compiled.
rm -f $T/gen-r/org/solderex/nautica/R.java
javac -nowarn --release 17 -d $T/classes $(find $T/gen-r src/main/java -name R.java)

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=org.solderex.nautica
CONF
