#!/bin/sh
# Stand-in for the PKCS#11 signing token of the macOS path: a SoftHSM2 token (slot 3) holding the key,
# the signer certificate and the CA certificate of the PKCS#12 file that standin.CaTsaStandIn writes.
# MacTokenManager's driver discovery finds OpenSC's pkcs11-spy.so, which forwards to the library named by
# PKCS11SPY; SoftHSM2 reads its config from SOFTHSM2_CONF. After this script:
#   export SOFTHSM2_CONF=DIR/softhsm2.conf PKCS11SPY=/usr/lib/softhsm/libsofthsm2.so PKCS11SPY_OUTPUT=DIR/spy.log
# Usage: softhsm-token.sh DIR P12 [PIN]   (PIN defaults to 1234; the PKCS#12 password is changeit)
set -eu
dir=$(mkdir -p "$1/tokens" && cd "$1" && pwd)
p12=$2
pin=${3:-1234}
module=/usr/lib/softhsm/libsofthsm2.so

export SOFTHSM2_CONF="$dir/softhsm2.conf"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" > "$SOFTHSM2_CONF"
rm -rf "$dir/tokens"/*
softhsm2-util --init-token --free --label btsigner --so-pin "$pin" --pin "$pin" > /dev/null

# The slot id is the serial's last 8 hex digits: token.object holds the serial as 16 ASCII hex digits.
token=$(ls "$dir"/tokens/*/token.object)
serial=$(softhsm2-util --show-slots | awk '/Serial number:/ && $3 != "" { print $3 }' | head -n 1)
offset=$(grep -obUa "$serial" "$token" | head -n 1 | cut -d: -f1)
printf 00000003 | dd of="$token" bs=1 seek=$((offset + 8)) conv=notrunc status=none

openssl pkcs12 -in "$p12" -passin pass:changeit -nocerts -nodes | openssl pkey -out "$dir/key.pem"
openssl pkcs12 -in "$p12" -passin pass:changeit -clcerts -nokeys | openssl x509 -outform der -out "$dir/signer.der"
openssl pkcs12 -in "$p12" -passin pass:changeit -cacerts -nokeys | openssl x509 -outform der -out "$dir/ca.der"
softhsm2-util --import "$dir/key.pem" --token btsigner --label signer --id 01 --pin "$pin" > /dev/null
pkcs11-tool --module "$module" --token-label btsigner --login --pin "$pin" --write-object "$dir/signer.der" --type cert --id 01 --label signer > /dev/null
pkcs11-tool --module "$module" --token-label btsigner --login --pin "$pin" --write-object "$dir/ca.der" --type cert --id 02 --label ca > /dev/null
rm -f "$dir/key.pem"
softhsm2-util --show-slots | grep -m 1 "^Slot 3" > /dev/null
echo "Token 'btsigner' in slot 3 (PIN $pin); SOFTHSM2_CONF=$SOFTHSM2_CONF"
