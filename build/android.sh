#!/bin/bash
# Run by the pom (antrun, generate-sources): unpacks each AAR into a folder of its own and its
# classes into target/classes, compiles the resources with Debian's aapt into one resource apk
# and R classes, and writes Robolectric's test config.
set -e
BASE=$1
T=$BASE/target
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/assets" "$T/test-classes/com/android/tools"

RES=(-S "$BASE/src/main/res")
PKGS="com.melraro.android.tsmmap:com.melraro.android.update"
for f in "$T"/aar-files/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ ! -f "$j" ] || unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' || [ $? = 11 ]
        done
    fi
    [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ] && RES+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        case ":$PKGS:" in *":$p:"*) ;; *) PKGS="$PKGS:$p" ;; esac
    fi
done

# assets: the app's own and those of the AMap jar
rm -rf "$T/assets" && mkdir -p "$T/assets"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/assets/"
for j in "$T"/jar-files/3dmap-*.jar; do [ -f "$j" ] && unzip -qo "$j" 'assets/*' -d "$T" || true; done

aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" -A "$T/assets" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$PKGS" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.melraro.android.mcu
PROPS
