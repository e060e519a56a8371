#!/usr/bin/env bash
# Unpacks the support library AARs copied by maven-dependency-plugin, puts their classes into
# target/classes, makes R and the resource package with aapt, and writes the file through which
# Robolectric finds the app's resources.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$target"/aars/*.aar; do
	name="$(basename "$aar" .aar)"
	dir="$target/aars/$name"
	if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
		rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
		if [ -f "$dir/classes.jar" ]; then
			unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
		fi
	fi
done
# androidx.test:monitor goes on the test class path only (surefire's additionalClasspathElements)
mkdir -p "$target/test-aars/monitor" && unzip -q -o "$target/test-aars/monitor.aar" classes.jar -d "$target/test-aars/monitor"
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" -S "$target/aars/appcompat-v7/res" -S "$target/aars/recyclerview-v7/res" \
	-A "$base/src/main/assets" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages android.support.v7.appcompat:android.support.v7.recyclerview \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.allalin.androidreader
PROPS
