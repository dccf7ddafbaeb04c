#!/usr/bin/env bash
# Stand-in for serial hardware, which these machines lack: two socat pty pairs wired back to back,
# DIR/ttyV0 <-> DIR/ttyV1 and DIR/ttyV2 <-> DIR/ttyV3 (raw, no echo). It stays in the foreground
# until it gets TERM or INT, then ends both socat processes (only those, never its process group).
# Usage: stubs/virtual-ports.sh DIR
set -u
dir=${1:?usage: virtual-ports.sh DIR}
mkdir -p "$dir"
socat pty,raw,echo=0,link="$dir/ttyV0" pty,raw,echo=0,link="$dir/ttyV1" & first=$!
socat pty,raw,echo=0,link="$dir/ttyV2" pty,raw,echo=0,link="$dir/ttyV3" & second=$!
trap 'kill $first $second 2>/dev/null; wait; exit 0' TERM INT
wait
