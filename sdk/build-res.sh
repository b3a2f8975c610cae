#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): puts the AARs' classes on the class paths, and makes R and the
# resource apk with Debian's aapt from our resources and the AARs' (README, "Build").
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=../001_me/src/main/AndroidManifest.xml
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-x
res_args=(-S ../001_me/src/main/res -S ../002_me/src/main/res)
packages=(me.torrenor.mobilecg.utilscore)
for aar in $T/aar/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
    # androidx.test and other test-only AARs go on the test class path alone
    case "$name" in
        monitor-*|core-*|runner-*|ext-*|junit-*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # exit 11: a jar with nothing but META-INF
        [ ! -e "$jar" ] || unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]
    done
    if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M $MANIFEST "${res_args[@]}" \
    -A ../001_me/src/main/assets -I $FRAMEWORK --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$MANIFEST
android_custom_package=me.torrenor.mobilecg
PROPS
