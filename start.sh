#!/usr/bin/env bash
# Builds, starts the two stand-ins (central server, HMC with VIOS and NIM master) in the background, then the agent.
# Run from the project root, as root (the HMC stand-in listens on ports 22 and 443). Ctrl-C stops all three.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java="java -Djava.security.properties=conf/java.security -Dlog4j.configuration=file:conf/log4j.properties -cp target/classes:target/test-classes:$(cat target/cp.txt)"
trap 'kill 0' EXIT
$java server.CentralServer > target/server.log 2>&1 & s=$!
$java hmc.HmcStub stubs/hmc/seed.txt > target/hmc.log 2>&1 & h=$!
until grep -q "central server stand-in" target/server.log && grep -q "HMC stand-in ready" target/hmc.log; do
	kill -0 $s $h || { tail target/server.log target/hmc.log; exit 1; }
	sleep 1
done
echo "stand-ins ready (logs: target/server.log, target/hmc.log); starting the agent"
$java com.talravo.manager.powervm.Launcher
