#!/bin/bash
# Unpack AARs copied by maven-dependency-plugin, put their classes on the class path,
# link all resources with aapt into target/micmobile.ap_ + R.java, make a TLS test keystore.
set -euo pipefail
T=${1:-target}; APP_PKG=com.zalnero.micmobile
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"; mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res=(); pkgs=()
unpack() { # $1 = aar dir, $2 = class output dir, $3 = link resources (yes/no)
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/$(basename "$aar" .aar)"; unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
    rm -rf "$2/META-INF"
    [ "$3" = yes ] || continue
    pkgs+=("$(grep -o -m1 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt (v1) does not know aapt2's <id name="x"/> shorthand
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
  done
}
unpack "$T/aars" "$T/classes" yes
unpack "$T/test-aars" "$T/test-classes" no
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I "$FW" -J "$T/generated-sources/r" -F "$T/micmobile.ap_"
# TLS material for the stand-in server (stubs/StubServer.java) and the tests that trust it
if [ ! -f "$T/tls/trust.jks" ]; then
  mkdir -p "$T/tls"
  keytool -genkeypair -keystore "$T/tls/server.jks" -storetype JKS -storepass changeit -keypass changeit \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 2>/dev/null
  keytool -exportcert -keystore "$T/tls/server.jks" -storepass changeit -alias server -file "$T/tls/server.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$T/tls/trust.jks" -storetype JKS -storepass changeit \
    -alias server -file "$T/tls/server.crt" 2>/dev/null
fi
