#!/bin/bash
# Starts the form runner: ./run.sh SCRIPT (or commands on standard input). Compiles the modules once (mvn offline).
ARGS=(); for a in "$@"; do [ -e "$a" ] && a="$(cd "$(dirname "$a")" && pwd)/$(basename "$a")"; ARGS+=("$a"); done
cd "$(dirname "$0")"
export LC_ALL=C.UTF-8  # file names and text are Chinese
MODS="stubs common servicehelper formplugin opplugin"
for m in $MODS; do [ -d $m/target/classes ] || { mvn -q -o compile -DskipTests || exit 1; break; }; done
CP=""
for m in $MODS; do CP="$CP:$PWD/$m/target/classes"; done
M=~/.m2/repository
for j in $M/com/h2database/h2/2.3.232/h2-2.3.232.jar $M/com/fasterxml/jackson/core/jackson-databind/2.22.3/jackson-databind-2.22.3.jar \
         $M/com/fasterxml/jackson/core/jackson-core/2.22.3/jackson-core-2.22.3.jar \
         $M/com/fasterxml/jackson/core/jackson-annotations/2.22/jackson-annotations-2.22.jar \
         $M/com/alibaba/fastjson/1.2.83/fastjson-1.2.83.jar $M/org/apache/poi/poi/5.4.1/poi-5.4.1.jar \
         $M/commons-io/commons-io/2.18.0/commons-io-2.18.0.jar $M/commons-codec/commons-codec/1.18.0/commons-codec-1.18.0.jar \
         $M/org/apache/commons/commons-collections4/4.4/commons-collections4-4.4.jar $M/org/apache/commons/commons-math3/3.6.1/commons-math3-3.6.1.jar \
         $M/com/zaxxer/SparseBitSet/1.3/SparseBitSet-1.3.jar $M/org/apache/logging/log4j/log4j-api/2.24.3/log4j-api-2.24.3.jar; do
  CP="$CP:$j"
done
exec java -cp "${CP#:}" runner.Runner "${ARGS[@]}"
