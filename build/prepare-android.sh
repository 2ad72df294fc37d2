#!/bin/bash
# Unpacks the support library's AARs (copied by maven-dependency-plugin), puts their classes on the
# class paths, and runs Debian's aapt to make R and the resource package that Robolectric reads.
set -e
out="$1"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
for a in "$out"/aars/*.aar; do
    n=$(basename "$a" .aar)
    mkdir -p "$out/aar/$n"
    unzip -qo "$a" -d "$out/aar/$n"
    if [ -f "$out/aar/$n/classes.jar" ]; then
        case "$n" in
            androidx.*|org.robolectric.*) dest="$out/test-classes" ;;
            *) dest="$out/classes" ;;
        esac
        unzip -qo "$out/aar/$n/classes.jar" -d "$dest"
    fi
done
res=()
for n in appcompat-v7 support-compat coordinatorlayout recyclerview-v7 support-media-compat; do
    res+=(-S "$out/aar/com.android.support.$n/res")
done
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.mediacompat \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.Brinerix.Sounds.Notification.Effects.Music.Ringtones
CONF
