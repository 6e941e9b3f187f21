#!/usr/bin/env bash
# Unpacks the support AARs onto the class paths and lets Debian's aapt write R and the resource apk.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
S=() PKGS=chat.icloudsoft.userwebchatlib
for scope in main test; do
	[ "$scope" = main ] && out=$T/classes || out=$T/test-classes
	for a in $(ls $T/aars/$scope/*.aar 2>/dev/null | sort); do
		d=$a.d
		rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$a" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x META-INF/MANIFEST.MF -d $out
		if [ "$scope" = main ]; then
			[ -d "$d/res" ] && S+=(-S "$d/res")
			PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
		fi
	done
done
A=()
[ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
	-S src/main/res "${S[@]}" "${A[@]}" -I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$PKGS" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.albeza.albeza_shop
PROPS
