#!/bin/sh
#
# Stand-in for Eclipse Memory Analyzer's ParseHeapDump.sh (MAT is a whole outside program that no
# package registry serves). Point -DmatHome at this folder. It takes MAT's arguments
# ([-options] <dump> <report ids>) and writes the three report zips beside the dump, as MAT does;
# see ParseHeapDump.java for what it reports.
#
JAVA="java"
if [ -n "$JAVA_HOME" ]; then
	JAVA="$JAVA_HOME/bin/java"
fi
exec "$JAVA" "$(dirname -- "$0")/ParseHeapDump.java" "$@"
