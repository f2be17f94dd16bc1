#!/bin/sh
# Stand-in for the Windows PostgreSQL tools: the terminal runs "<Path>\pg_dump.exe" and
# "<Path>\pg_restore.exe". Given a folder, this links those two names to the machine's
# pg_dump and pg_restore, so that typing the folder into the Path field resolves them.
set -e
dir=${1:?usage: pg-tools-link.sh FOLDER}
dir=${dir%/}
bin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
mkdir -p "$dir"
for tool in pg_dump pg_restore; do
    ln -sf "${bin:-$(dirname "$(command -v $tool)")}/$tool" "$dir\\$tool.exe"
done
