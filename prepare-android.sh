#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AARs are copied to target/dependency/<scope>/.
# Does what the Android Gradle plugin would: puts each AAR's classes on the class path of its
# scope, links the app's and the libraries' resources with Debian's aapt into target/app.ap_,
# compiles the libraries' R classes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar target/gen
mkdir -p target/aar target/gen target/classes target/test-classes

res=() packages=()
for scope in compile test; do
  dest=target/classes
  [ "$scope" = test ] && dest=target/test-classes
  for aar in target/dependency/"$scope"/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 1 knows neither <id name=".."/> nor android:lStar (API 31).
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$extra" -J target/gen -F target/app.ap_
# The app's own R.java is in src/main/java; res/values/public.xml keeps its ids.
find target/gen -name R.java ! -path 'target/gen/app/welbeno/android/*' > target/gen/sources.txt
javac -nowarn -d target/classes @target/gen/sources.txt

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/app.ap_
android_custom_package=app.welbeno.android
EOF
