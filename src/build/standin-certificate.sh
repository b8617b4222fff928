#!/usr/bin/env bash
# Makes the stand-in server's certificate (localhost and the outside hosts it answers for) and a trust
# store holding it, for the test and start JVMs (-Djavax.net.ssl.trustStore). Run once per build dir.
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,dns:www.fueleconomy.gov,dns:maps.googleapis.com,dns:secure.shippingapis.com,ip:127.0.0.1 \
  -storetype PKCS12 -keystore "$dir/standin.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore "$dir/standin.p12" -storepass changeit -file "$dir/standin.cer"
keytool -importcert -noprompt -alias standin -file "$dir/standin.cer" -storetype PKCS12 \
  -keystore "$dir/trust.p12" -storepass changeit
