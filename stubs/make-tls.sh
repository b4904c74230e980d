#!/bin/sh
# Stands in for the servers' public certificates: makes, with keytool, a self-signed key pair whose
# subject alternative names list every host of the hosts file by name (Conscrypt refuses a
# wildcard), in DIR/server.p12 for the stand-in server, and a trust store DIR/trust.p12 holding its
# certificate for -Djavax.net.ssl.trustStore. Both are PKCS12 with password changeit. Does nothing
# when DIR/trust.p12 already exists.
# Usage: make-tls.sh HOSTS_FILE DIR
set -e
hosts=$1
dir=$2
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
names=$(sed 's/#.*//' "$hosts" | awk '{ for (i = 2; i <= NF; i++) if ($i != "localhost") print "dns:" $i }' | paste -sd, -)
rm -f "$dir/server.p12" "$dir/server.cer"
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=books-cloud.example" -ext "SAN=$names" \
    -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias stand-in -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.cer"
keytool -importcert -noprompt -alias stand-in -file "$dir/server.cer" \
    -keystore "$dir/trust.p12.part" -storetype PKCS12 -storepass changeit
mv "$dir/trust.p12.part" "$dir/trust.p12"
