-- The chat service's XMPP server for tests and the start command: Debian's prosody on 127.0.0.1:5222.
-- Started by stubs/prosody/start.sh; data, pid and log live in /tmp/udesk-prosody (not in git).
data_path = "/tmp/udesk-prosody"
pidfile = "/tmp/udesk-prosody/prosody.pid"
log = { info = "/tmp/udesk-prosody/prosody.log" }
run_as_root = true
daemonize = true
admin_socket = "/tmp/udesk-prosody/prosody.sock"
certificates = "/tmp/udesk-prosody"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = {}
modules_enabled = { "roster", "saslauth", "disco", "ping", "groups", "admin_shell" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"
-- Every account has agent@udesk.example as a contact, so a customer's presence reaches the agent.
groups_file = "groups.txt"

VirtualHost "udesk.example"

Component "conference.udesk.example" "muc"
	muc_room_locking = false
