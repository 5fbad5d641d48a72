#!/usr/bin/env bash
# Starts the app under Robolectric (its host here) and writes a screenshot to target/screen.png.
# Usage: bash tools/start.sh [deep-link URI]   e.g. bash tools/start.sh telvilio://crew/ABC123
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/prepare.sh
mvn -B -q -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dlink="${1:-}"
