#!/usr/bin/env bash
# Inicia o site de licenças stand-in e o servidor stand-in com target/RenvoVan.jar (construa antes,
# com o comando do README). O servidor roda em target/servidor; as linhas do console vão para ele.
set -euo pipefail
cd "$(dirname "$0")/.."
porta=${SITE_PORTA:-8765}
pasta=target/servidor
mkdir -p "$pasta/plugins/RenvoVan" "$pasta/plugins/bStats"
cp target/RenvoVan.jar "$pasta/plugins/"
echo "site: http://127.0.0.1:$porta" > "$pasta/plugins/RenvoVan/config.yml"
echo "enabled: false" > "$pasta/plugins/bStats/config.yml"

mvn -q -B -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/stubs/target/classpath.txt" > /dev/null
classpath="$PWD/stubs/target/classes:$(cat stubs/target/classpath.txt)"

java -cp "$classpath" com.renvovan.stubs.LicenseSiteStub "$porta" &
site=$!
trap 'kill $site 2>/dev/null' EXIT
for _ in $(seq 100); do
    (echo > "/dev/tcp/127.0.0.1/$porta") 2>/dev/null && break
    sleep 0.1
done

cd "$pasta"
java -Drenvovan.ip.url="http://127.0.0.1:$porta/ip" -cp "$classpath" com.renvovan.stubs.StubServer
