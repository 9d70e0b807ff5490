#!/bin/sh
# Starts headless Eclipse (Equinox) with the plug-in; given a folder of HDL files and a project name, runs the example.
# Usage: ./run.sh [FOLDER PROJECT_NAME]
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/runtime-cp.txt
exec java -cp "target/classes:$(cat target/runtime-cp.txt)" com.raltetor.svassist.example.Main "$@"
