#!/usr/bin/env bash
# Starts ejabberd (Debian's package) from the config in ejabberd/, as root, with its spool and logs
# under target/ejabberd/, unless it is running already; waits until it answers.
set -eu
cd "$(dirname "$0")/.."
mkdir -p target/ejabberd/spool target/ejabberd/logs
ctl() {
  ejabberdctl --config-dir "$PWD/ejabberd" --config "$PWD/ejabberd/ejabberd.yml" \
    --spool "$PWD/target/ejabberd/spool" --logs "$PWD/target/ejabberd/logs" "$@"
}
if ctl status >/dev/null 2>&1; then
  echo "ejabberd is running"
  exit 0
fi
ctl start
for i in $(seq 60); do
  if ctl status >/dev/null 2>&1; then
    echo "ejabberd started"
    exit 0
  fi
  sleep 0.5
done
echo "ejabberd did not start; see target/ejabberd/logs" >&2
exit 1
