#!/bin/bash
# STAND-IN START: builds the program and starts it with the stand-in F101 generator (stubs/src)
# and the stand-in download (stubs/data, zipped to target/standin/data.zip), in the home folder
# target/standin/home whose .f100/f100.cfg points updateurl at that zip.
# Java options go as arguments, e.g.: bash stubs/run.sh -Df101.grs=728
set -e
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
mkdir -p target/standin/home/.f100
rm -f target/standin/data.zip
jar --create --no-manifest --file target/standin/data.zip -C stubs/data .
cfg=target/standin/home/.f100/f100.cfg
grep -qs '^updateurl=' "$cfg" || echo "updateurl=file:$PWD/target/standin/data.zip" >> "$cfg"
exec env -u XDG_DATA_HOME java -Duser.home="$PWD/target/standin/home" "$@" \
    -cp target/test-classes:target/f100/Java/f100.jar com.evrifen.f100.f100App
