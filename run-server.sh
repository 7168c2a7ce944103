#!/usr/bin/env bash
# Builds the plugin and runs it in PowerNukkit (target/server), with the cloud-list stand-in
# from stubs/ on a loopback port. Tokens listed in CLOUD_TOKENS are permitted to upload.
set -euo pipefail
cd "$(dirname "$0")"
CLOUD_PORT="${CLOUD_PORT:-8765}"
mvn -B -q package -DskipTests
mvn -B -q dependency:copy-dependencies -DincludeScope=provided -DoutputDirectory=target/server/lib
mkdir -p target/server/plugins/CloudBlacks
cp target/CloudBlacks-*.jar target/server/plugins/
[ -f target/server/server.properties ] || echo "server-ip=127.0.0.1" > target/server/server.properties
[ -f target/server/plugins/CloudBlacks/Config.yml ] || echo "云黑地址: http://127.0.0.1:$CLOUD_PORT" > target/server/plugins/CloudBlacks/Config.yml
java stubs/CloudListServer.java "$CLOUD_PORT" ${CLOUD_TOKENS:-} &
STUB=$!
trap 'kill $STUB 2>/dev/null || true' EXIT
cd target/server
java --add-opens java.base/java.lang=ALL-UNNAMED -cp "lib/*" cn.nukkit.Nukkit --language eng
