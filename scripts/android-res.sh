#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes in target/classes, compiles the app's and the AARs' resources with aapt into
# target/resources.ap_ and compiles the AARs' R classes. The app's R.java and androidx.fragment's
# R.java are committed and compiled from src/main/java instead.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/classes $t/aar-res $t/gen
mkdir -p $t/classes $t/aar-res $t/gen
res=()
pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt1 rejects these forms, which newer build tools accept.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ "$pkg" = androidx.fragment ] || pkgs+=("$pkg")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I $t/aapt/android-all.jar -F $t/resources.ap_ -J $t/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $t/gen/com/example/myiotwatchlist/R.java
find $t/gen -name R.java -print0 | xargs -0 javac -nowarn -d $t/classes
