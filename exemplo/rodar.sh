#!/usr/bin/env bash
# Builds the library, starts the stand-in printer and NFC-e service (stubs/) on loopback, runs the
# example against them and stops them again.
set -euo pipefail
cd "$(dirname "$0")/.."
IMPRESSORA=${IMPRESSORA:-9100}
SERVICO=${SERVICO:-8089}
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/classpath.txt
java stubs/impressora/ImpressoraSimulada.java "$IMPRESSORA" & impressora=$!
java stubs/nfce/ServicoNFCeSimulado.java "$SERVICO" & servico=$!
trap 'kill $impressora $servico 2>/dev/null' EXIT
for porta in "$IMPRESSORA" "$SERVICO"; do
	for _ in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$porta") 2>/dev/null && break; sleep 0.1; done
done
java -cp "target/classes:$(cat target/classpath.txt)" exemplo/Exemplo.java "$IMPRESSORA" "$SERVICO"
