#!/usr/bin/env bash
# trybuild.sh NAME [mvn goals...]: copy /work/main to /tmp/build-NAME, find the files that compile,
# write the exclude list and value resources there, then run mvn (default: test). /work/main is not touched.
set -e
NAME=$1; shift || true
B=/tmp/build-$NAME
mkdir -p $B
rsync -a --delete --exclude /target --exclude .git /work/main/ $B/
EXTRA=""; [ -d $B/stubs ] && EXTRA=$B/stubs
ROOT=$B WORK=$B-ana python3 $(dirname $(readlink -f $0))/analyze.py $EXTRA 2>$B-ana.log | tail -1
ROOT=$B python3 $(dirname $(readlink -f $0))/genres.py $B-ana/included.txt
python3 $(dirname $(readlink -f $0))/setexcl.py $B $B-ana/excluded.txt
cd $B
if [ $# -eq 0 ]; then set -- test; fi
mvn -q -B "$@"
