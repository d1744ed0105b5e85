#!/usr/bin/env bash
# Starts ejabberd and the replacement server unless they run, then the app from its launcher
# (src/test/java/com/evrevio/StartApp.java): it prints the screen shown and saves target/screen.png.
# The app's files stay in target/app-data between starts. Usage: start.sh [EMAIL PASSWORD]: with
# them, a new install first logs that (verified) user in on the Login tab, then starts again.
set -eu
cd "$(dirname "$0")/.."
bash scripts/ejabberd.sh
bash scripts/server.sh
mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Devrevio.email="${1:-}" -Devrevio.pass="${2:-}"
