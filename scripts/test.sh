#!/usr/bin/env bash
# Builds the app and runs its tests, with ejabberd and the replacement REST server running.
set -eu
cd "$(dirname "$0")/.."
bash scripts/ejabberd.sh
bash scripts/server.sh
mvn -B -ntp test "$@"
