#!/bin/sh
# Stand-in for the native launcher executable of the installation: runs com.ca.Main from the
# installation root (this script's folder) and passes its own path as the first argument, so that
# a restart and a copied instance (instances/<n>) can start it again. The heap follows memory.max
# of settings.properties, in MB; a copied instance keeps the trusted certificates of the
# installation's keystore.
cd "$(dirname "$0")" || exit 1
mem=$(sed -n 's/^memory\.max=\([0-9]*\).*/\1/p' settings.properties 2>/dev/null)
keystore=keystore
[ "$(basename "$(dirname "$(pwd)")")" = instances ] && keystore=../../keystore
exec java -Xmx"${mem:-1024}"m -DkeystoreLocation="$keystore" -jar launcher.jar "$(pwd)/launcher.sh" "$@"
