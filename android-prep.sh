#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack the AARs that maven-dependency-plugin copied into
# target/aar (main: compile scope, all: with the test ones), put their classes into target/classes
# (test-only ones into target/test-classes), and have aapt write R for the app and for every AAR
# with resources, plus target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
res=(); pkgs=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar-x/$name
  unzip -qo "$aar" -d "$d"
  out=$T/test-classes; [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  if [ "$out" = $T/classes ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt v1 takes no <id name=…/> in values, nor the framework attribute lStar that its framework-res lacks
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
