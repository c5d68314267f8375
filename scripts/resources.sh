#!/usr/bin/env bash
# Makes the app's R classes and binary resources with Debian's aapt: unzips each AAR that Maven copied into
# target/aar-files, puts its classes into target/classes, links src/main/res with the AARs' res, and writes the
# test_config.properties that tells Robolectric where the manifest and resources.ap_ are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=target
rm -rf $t/aar $t/aar-ids $t/generated-sources/r
mkdir -p $t/aar $t/aar-ids/values $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
packages=com.melravex.interfaceutil
resdirs=()
for f in $t/aar-files/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $t/classes
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  case "$package" in
    # Their R classes are sources of the first commit.
    androidx.cardview|androidx.lifecycle.viewmodel.ktx) ;;
    *) packages="$packages:$package" ;;
  esac
  if [ -d "$d/res" ]; then resdirs+=(-S "$d/res"); fi
done
# Library layouts use @id/x before any @+id/x, which aapt 1 refuses: declare every id the AARs name.
{
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' $t/aar/*/res 2>/dev/null | sed 's|@+id/||' | sort -u | sed 's|.*|  <item type="id" name="&"/>|'
  echo '</resources>'
} > $t/aar-ids/values/ids.xml
aapt package -f -m --auto-add-overlay --non-constant-id -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res -S $t/aar-ids "${resdirs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=com.dalmetro.boxstormmobile
PROPS
