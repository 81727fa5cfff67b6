#!/bin/bash
# Test set-up: the stand-in server's certificate (for every name in its hosts file) and a trust store
# holding it, and Robolectric's test_config.properties pointing at the manifest and resource package.
set -euo pipefail
C=target/stub-certs
if [ ! -f $C/trust.p12 ]; then
  mkdir -p $C
  san=$(awk '!/^#/ && NF>1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/forum-server/hosts)
  keytool -genkeypair -alias forum -keyalg RSA -keysize 2048 -validity 3650 -dname CN=forum-stub \
    -ext "SAN=$san" -keystore $C/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias forum -keystore $C/server.p12 -storepass changeit -file $C/server.crt
  keytool -importcert -noprompt -alias forum -file $C/server.crt -keystore $C/trust.p12 \
    -storetype PKCS12 -storepass changeit
fi
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.elvenia.mobileapp
PROPS
