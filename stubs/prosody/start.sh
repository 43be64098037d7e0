#!/usr/bin/env bash
# Starts the chat's XMPP server (Debian's prosody with prosody.cfg.lua beside this script) unless it runs already,
# then gives the agent account agent@udesk.example a clean start (no stored messages). Data: /tmp/udesk-prosody.
set -e
cfg="$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua"
dir=/tmp/udesk-prosody
ctl() { prosodyctl --config "$cfg" "$@" 2>&1 | grep -v '^WARNING\|init system\|systemctl\|^$' || true; }
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
mkdir -p "$dir"
if ! { [ -f "$dir/prosody.pid" ] && kill -0 "$(cat "$dir/prosody.pid")" 2>/dev/null; }; then
  # The Debian package may have started its own instance on 5222.
  if up; then prosodyctl --config /etc/prosody/prosody.cfg.lua stop >/dev/null 2>&1 || true; sleep 1; fi
  if up; then echo "port 5222 is taken by another server" >&2; exit 1; fi
  ctl start
  for _ in $(seq 100); do up && break; sleep 0.1; done
  up || { echo "prosody did not start, see $dir/prosody.log" >&2; exit 1; }
fi
ctl deluser agent@udesk.example >/dev/null
ctl register agent udesk.example agent-password
