#!/usr/bin/env bash
# Stand-in tooling (stubs/, not part of the product): makes a site for the update server stand-in
# (stubs/server/UpdateServer.java) from an installation that the build laid out.
#   stubs/make-site.sh INSTALLATION SITE [VERSION]     (VERSION defaults to 1.0.1)
# The site's files are the installation's with VERSION as version line; the client stand-in
# (stubs/client) is compiled against the launcher, signed with jarsigner and zipped as the module
# app/client.jar. The signer's certificate, and the TLS certificate for localhost unless
# PROMPT=1 (to see the trust prompt), go into the installation's keystore. The installation's
# unsigned jars are signed too, so that every jar the server can serve is signed.
# LAUNCHER_CP overrides the class path of the launcher (default: the installation's jars).
set -euo pipefail
inst=$(cd "$1" && pwd)
mkdir -p "$2/files" "$2/modules"
site=$(cd "$2" && pwd)
version=${3:-1.0.1}
here=$(cd "$(dirname "$0")" && pwd)
cp=${LAUNCHER_CP:-$inst/launcher.jar:$inst/lib/*}
pass=changeit

key() { # alias dname [extension]
    [ -f "$site/$1.p12" ] || keytool -genkeypair -keystore "$site/$1.p12" -storepass $pass -alias "$1" \
        -keyalg RSA -validity 3650 -dname "$2" ${3:+-ext "$3"}
    keytool -exportcert -keystore "$site/$1.p12" -storepass $pass -alias "$1" -file "$site/$1.cer"
}
trust() { # alias certificate
    keytool -delete -keystore "$inst/keystore" -storepass $pass -alias "$1" >/dev/null 2>&1 || true
    keytool -importcert -noprompt -keystore "$inst/keystore" -storetype PKCS12 -storepass $pass -alias "$1" -file "$2"
}
key signer "CN=Client Signer"
key tls "CN=localhost" "SAN=dns:localhost,ip:127.0.0.1"
trust "import_cert_signer_$(basename "$site")" "$site/signer.cer"
[ "${PROMPT:-0}" = 1 ] || trust "import_cert_tls_$(basename "$site")" "$site/tls.cer"

for jar in "$inst"/*.jar "$inst"/lib/*.jar; do
    if [ -f "$jar" ] && ! jar tf "$jar" | grep -q '^META-INF/.*\.SF$'; then
        jarsigner -keystore "$site/signer.p12" -storepass $pass "$jar" signer >/dev/null
    fi
done
rm -rf "$site/files"
mkdir "$site/files"
tar -C "$inst" --exclude=./temp --exclude=./cache --exclude=./instances --exclude=./web-cache --exclude=./keystore \
    --exclude=./settings.properties --exclude=./.cache.meta --exclude=./update --exclude=./deferred_operations \
    -cf - . | tar -C "$site/files" -xf -
echo "$version" > "$site/files/version"

tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
javac -d "$tmp/classes" -cp "$cp" "$here/client/com/ca/xsuite/client/ClientEntryPoint.java"
mkdir -p "$tmp/zip/app"
jar cf "$tmp/zip/app/client.jar" -C "$tmp/classes" .
jarsigner -keystore "$site/signer.p12" -storepass $pass "$tmp/zip/app/client.jar" signer >/dev/null
(cd "$tmp/zip" && jar cfM "$site/modules/client.zip" app)

java -cp "$cp" com.ca.client.updater.tools.ZipStructureBuilder "$site/modules/client.zip" "$site/modules/client.xml" linux
java -cp "$cp" com.ca.client.updater.tools.DirectoryStructureBuilder "$site/files" linux > "$site/structure.xml"
echo "Site $site made: version $version"
