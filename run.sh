#!/bin/bash
# Starts the form runner: ./run.sh SCRIPT (or commands on standard input). Compiles the modules once (mvn offline).
ARGS=(); for a in "$@"; do [ -e "$a" ] && a="$(cd "$(dirname "$a")" && pwd)/$(basename "$a")"; ARGS+=("$a"); done
cd "$(dirname "$0")"
export LC_ALL=C.UTF-8  # file names and text are Chinese
MODS="stubs 001_common 004_servicehelper 002_formplugin 003_opplugin"
for m in $MODS; do [ -d $m/target/classes ] || { mvn -q -o compile -DskipTests || exit 1; break; }; done
CP=""
for m in $MODS; do CP="$CP:$PWD/$m/target/classes"; done
M=~/.m2/repository
for j in $M/com/h2database/h2/2.3.232/h2-2.3.232.jar $M/com/fasterxml/jackson/core/jackson-databind/2.22.3/jackson-databind-2.22.3.jar \
         $M/com/fasterxml/jackson/core/jackson-core/2.22.3/jackson-core-2.22.3.jar \
         $M/com/fasterxml/jackson/core/jackson-annotations/2.22/jackson-annotations-2.22.jar \
         $M/com/alibaba/fastjson/1.2.83/fastjson-1.2.83.jar \
         $(find $M/org/apache/poi/poi/5.4.1 $M/commons-io/commons-io $M/commons-codec/commons-codec $M/org/apache/commons/commons-collections4 \
                $M/org/apache/commons/commons-math3 $M/com/zaxxer/SparseBitSet $M/org/apache/logging/log4j/log4j-api -name '*.jar' 2>/dev/null); do
  CP="$CP:$j"
done
exec java -cp "${CP#:}" runner.Runner "${ARGS[@]}"
