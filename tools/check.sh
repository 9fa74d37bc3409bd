#!/usr/bin/env bash
# check.sh FILE... : compile the given sources (paths under /work/main) with javac; the rest of
# src/main/java and stubs/ is found on the source path, R from a fake table of every R name the
# code uses. Prints javac's errors (also those of files pulled in). Kotlin classes come compiled from /tmp/ana/kfix (not rechecked here).
O=$(mktemp -d /tmp/check.XXXXXX)
javac -d $O -cp /tmp/ana/aarclasses:$(cat /tmp/cp.txt):/tmp/ana/kfix \
  -sourcepath /work/main/src/main/java:/work/main/stubs:/tmp/ana/fakeR \
  -proc:none -nowarn -Xmaxerrs 300 -implicit:none -encoding UTF-8 "$@" 2>&1 | grep -v "^Note:"
rm -rf $O
