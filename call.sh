#!/usr/bin/env bash
# The central server's side of calling the agent: ./call.sh SERVICE METHOD ARG...  (after ./start.sh has built)
cd "$(dirname "$0")"
exec java -cp "target/classes:target/test-classes:$(cat target/cp.txt)" server.CentralServer call "$@"
