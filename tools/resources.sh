#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes on the class path
# (target/aar-classes for Kotlin, target/classes for javac and the tests), links the app's and the libraries' resources with Debian's aapt2 into the
# resource package Robolectric loads, generates R for the app and every library package, and
# makes the Instagram stand-in's certificate and hosts file.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
mkdir -p $t/aar $t/aar-classes $t/classes $t/res $t/generated-sources/r $t/test-classes/com/android/tools $t/standin

packages=()
libs=()
for aar in $(tr ':' '\n' < $t/classpath.txt | grep '\.aar$'); do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $t/aar-classes || true
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o $t/res/$name.zip
    fi
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -f $t/res/$name.zip ] && libs+=(-R $t/res/$name.zip)
done

cp -r $t/aar-classes/. $t/classes/

rm -f $t/res/app.zip
aapt2 compile --dir src/main/res -o $t/res/app.zip
# The font Calligraphy is given (fonts/Roboto-Regular.ttf) is a copy of one this machine has.
mkdir -p $t/assets/fonts
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf $t/assets/fonts/Roboto-Regular.ttf
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.selnevia.storysaver$' | paste -sd: -)
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml -o $t/app.ap_ \
  --java $t/generated-sources/r --extra-packages "$extra" --auto-add-overlay \
  "${libs[@]}" -A $t/assets $t/res/app.zip

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.selnevia.storysaver
PROPS

# The Instagram stand-in: a self-signed certificate for its host names, trusted by the app's JVM,
# and a hosts file that points those names at this machine.
if [ ! -f $t/standin/keystore.jks ]; then
  keytool -genkeypair -keystore $t/standin/keystore.jks -storepass standin -keypass standin \
    -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=i.instagram.com \
    -ext SAN=dns:i.instagram.com,dns:www.instagram.com >/dev/null 2>&1
  keytool -exportcert -keystore $t/standin/keystore.jks -storepass standin -alias standin \
    -file $t/standin/standin.cer >/dev/null 2>&1
  keytool -importcert -noprompt -keystore $t/standin/trust.jks -storepass standin \
    -alias standin -file $t/standin/standin.cer >/dev/null 2>&1
fi
# A loopback address of this checkout's own, so builds in several folders can run at once.
standin_ip=127.0.0.$(( $(pwd | cksum | cut -d' ' -f1) % 200 + 2 ))
printf '127.0.0.1 localhost\n%s i.instagram.com www.instagram.com\n' "$standin_ip" > $t/standin/hosts
