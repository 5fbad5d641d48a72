#!/usr/bin/env bash
# Starts the app under Robolectric (its host here) and writes a screenshot to target/screen.png.
# Usage: bash tools/start.sh [deep-link URI]   e.g. bash tools/start.sh telvilio://crew/ABC123
# TELVILIO_SYNC=URL points the app at a sync server, e.g. the stand-in: TELVILIO_SYNC=http://127.0.0.1:8787
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/prepare.sh
mvn -B -q -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dlink="${1:-}" ${TELVILIO_SYNC:+-Dtelvilio.sync="$TELVILIO_SYNC"}
