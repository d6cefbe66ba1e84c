#!/usr/bin/env bash
# Called by Maven (generate-sources). Unpacks the AARs that Maven copied to TARGET/aars, puts their
# classes into TARGET/classes, and compiles the app's, Capacitor's and every AAR's res/ with Debian's
# aapt into TARGET/resources.apk (with Capacitor's assets) and the R classes of the library packages.
set -euo pipefail
target=$1
capacitor=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
generated=$target/generated-sources/aapt
rm -rf "$aars" "$generated"
mkdir -p "$aars" "$generated" "$target/classes"

resources=(-S "$root/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ]; then
    # Debian's aapt rejects <id name="x"/> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$root/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  "${resources[@]}" -A "$capacitor/assets" -J "$generated" -F "$target/resources.apk"
# The app's own R.java (src/main/java) names the ids, which res/values/public.xml pins.
rm "$generated/ru/caltatro/b1025/R.java"

# Robolectric's binary resource mode reads this file from the test classpath.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=ru.caltatro.b1025
PROPERTIES
