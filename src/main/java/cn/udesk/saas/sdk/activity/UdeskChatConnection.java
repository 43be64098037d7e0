package cn.udesk.saas.sdk.activity;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天连接管理
 */
public class UdeskChatConnection implements ConnectionListener, PacketListener{

	/**
	 * The room and its history are built in createConnection against the current connection, and
	 * are replaced whenever a new connection is created.
	 */
	MultiUserChat room;
	ConnectionConfiguration config;
	DiscussionHistory history;
	private Message pendingMessage;
	private XMPPTCPConnection connection = null;
	private boolean running = true;

	PacketFilter chatFilter = new MessageTypeFilter(Message.Type.chat);
	private PresenceListener presenceListener = null;

	/**
	 * Posted once, 5 seconds after a successful join. disconnect() removes it so it cannot run
	 * after the session ends.
	 */
	Runnable presenceTask = new Runnable() {
		@Override
		public void run() {
			sendPresence();
		}
	};

	private Handler handler;

	public UdeskChatConnection(Handler handler) {
		this.handler = handler;
		running = true;
	}

	/**
	 * 与服务器断开链接
	 */
	public void disconnect() {
		// Listeners are removed before connection.disconnect(), so connectionClosed does not call
		// reconnect() and reopen the session.
		running = false;
		if (connection != null) {
			connection.removePacketListener(this);
			connection.removeConnectionListener(this);
			connection.removePacketListener(presenceListener);
			handler.removeCallbacks(presenceTask);

			try {
				connection.disconnect();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
		connection = null;

		// With config cleared, the next reconnect() builds a new connection, room and history
		// through createConnection.
		if (config != null) {
			config = null;
		}
	}

	/**
	 * The connection is created on first use or after disconnect(). Nothing happens while it is
	 * already connected. All errors are caught here.
	 */
	public void reconnect() {
		if (config == null) {
			createConnection();
		}
		try {
			if (connection != null && !connection.isConnected()) {
				// The presence listener of an earlier attempt is removed first, so each presence
				// is handled once.
				if (presenceListener != null) {
					connection.removePacketListener(presenceListener);
				}
				presenceListener = new PresenceListener();
				connection.addPacketListener(presenceListener,
						new PacketTypeFilter(Presence.class));
				// This listener is removed before it is added, so repeated reconnects register it
				// only once and each chat packet is handled once.
				connection.removePacketListener(this);
				connection.addPacketListener(this, chatFilter);
				connection.removeConnectionListener(this);
				connection.addConnectionListener( this );

				boolean joined = connectAndJoin();

				// MSG_REQUEST_AGENT is sent only after a successful join; a failed connect, login or
				// join sends MSG_SESSION_FAILED, so the user is told.
				if (handler != null) {
					handler.sendEmptyMessage(joined ? UdeskIMFragment.MSG_REQUEST_AGENT
							: UdeskIMFragment.MSG_SESSION_FAILED);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 给服务器发送消息
	 */
	public void sendMessage(int type, String message, long messageId,
			boolean is_xmpp) {

		// The message always goes to the agent JID. The sender is set only when a user JID is
		// present. Each send builds its own message, so a receipt reply on the network thread
		// cannot replace it.
		Message pendingMessage = new Message(ChatAccount.getInstance().getAgentJid(), Message.Type.chat);
		if (!TextUtils.isEmpty(ChatAccount.getInstance().getUserJid())) {
			pendingMessage.setFrom(ChatAccount
					.getInstance().getUserJid());
		}

		String disContent = StringUtils.escapeForXML(message).toString();

		// With is_xmpp, the escaped text goes in a ChatExtension with no body and no receipt
		// request. Otherwise it goes in a JSON body, and the packet id is set to the message
		// id. For example, 42 becomes packet id "42", and the delivery receipt reports "42".
		if (is_xmpp) {
			ChatExtension chatEx = new ChatExtension();
			chatEx.setContent(disContent);
			pendingMessage.addExtension(chatEx);
			if (connection != null) {
				try {
					connection.sendPacket(pendingMessage);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else {

			pendingMessage.setPacketID(String.valueOf(messageId));

			// The body looks like
			// {"type":…,"data":{"content":…},"platform":"android","version":"1"}. processPacket
			// reads type and data.content back from this shape.
			JSONObject json = new JSONObject();
			try {
				json.put("type", ImMessage.getTypeName(type));
				JSONObject jsData = new JSONObject();
				jsData.put("content", disContent);
				json.put("data", jsData);
				json.put("platform", "android");
				json.put("version", "1");
				pendingMessage.setBody(json.toString());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			if (connection != null) {
				try {
					// The receipt request must be added before sending. When connection is null,
					// nothing is sent.
					DeliveryReceiptManager
							.addDeliveryReceiptRequest(pendingMessage);
					connection.sendPacket(pendingMessage);
				} catch (Exception e1) {
					e1.printStackTrace();

				}
			}
		}
	}

	/**
	 * 创建连接
	 */
	private void createConnection() {

		// The account's server host is used both as the host and as the service name.
		config = new ConnectionConfiguration(ChatAccount.getInstance().getServerHost(), 5222,
				ChatAccount.getInstance().getServerHost());
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		config.setDebuggerEnabled(DebugConfig.enabled);   
	
		connection = new XMPPTCPConnection(config);

		DeliveryReceiptManager.getInstanceFor(connection)
				.enableAutoReceipts();

		room = new MultiUserChat(connection, ChatAccount
				.getInstance().getRoomJid());
		history = new DiscussionHistory();

	}

	/**
	 * The order is connect, login, available presence, then room join. If any step throws, the
	 * later steps are skipped, the presence task is not scheduled and false is returned.
	 */
	private boolean connectAndJoin() {
		try {

			connection.connect();
			// After a close on error, connect() has already logged in again.
			if (!connection.isAuthenticated()) {
				connection.login(StringUtils.parseName(ChatAccount.getInstance().getUserJid()), ChatAccount
						.getInstance().getPassword());
			}

			connection.sendPacket(new Presence(Presence.Type.available));
			// The history starts from now, so joining the room does not replay earlier messages.
			history.setSince(new Date());
			room.join(ChatAccount.getInstance().getUserJid(), ChatAccount
					.getInstance().getPassword(),
					history, SmackConfiguration.getDefaultPacketReplyTimeout());

			handler.postDelayed(presenceTask, 5000);
			return true;
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
	}

	/**
	 * 接收到服务器的消息
	 */
	@Override
	public void processPacket(Packet packet) {
		Log.i("packet", "=========" + packet);
		// Only packets that pass the chat-type filter reach this method.
		if (packet instanceof Message) {
			Message msg = (Message) packet;

			String packetId = msg.getPacketID();

			// A receipt request is detected by text in the serialized XML. The reply sends the
			// message's packet id back to the agent JID.
			if (msg.toString().contains("<request")) {
				ReceiptExtension receipt = new ReceiptExtension();
				receipt.setReceipt(" xmlns='urn:xmpp:receipts'", packetId);

				pendingMessage = new Message( ChatAccount.getInstance().getAgentJid(), Message.Type.chat );
				pendingMessage.addExtension(receipt);

				try {
					connection.sendPacket(pendingMessage);
				} catch (SmackException.NotConnectedException e1) {
					e1.printStackTrace();
				}

			}

			// The acknowledged id goes to the handler. Processing stops here only when a handler
			// exists.
			if (msg.getExtension("received", "urn:xmpp:receipts") != null) {
				DeliveryReceipt rec = (DeliveryReceipt) msg.getExtension(
						"received", "urn:xmpp:receipts");

				if (handler != null) {
					android.os.Message hmsg = handler
							.obtainMessage(UdeskIMFragment.MSG_SEND_SUCCESS);
					hmsg.obj = rec.getId();
					handler.sendMessage(hmsg);
					return;
				}

			}

			// Ids already in MessageCache are skipped. Messages without a body are ignored.
			if (!MessageCache.getInstance()
					.contains(packetId)) {

				if (msg.getBody() != null) {
					String txt = msg.getBody();

					ImMessage imMsg = new ImMessage();
					imMsg.msgId = packetId;

					// If the body is not valid JSON, content is not set, and the check below drops
					// the message.
					try {
						JSONObject msgitem = new JSONObject(txt);
						if (msgitem.has("type")) {
							imMsg.type = ImMessage
									.getTypeCode(msgitem.optString("type"),
											false);
						}

						if (msgitem.has("data")) {
							JSONObject msgdata = msgitem.getJSONObject("data");
								
							if (msgdata.has("content")) {
								imMsg.textUrl = msgdata.optString("content");
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();

					}

					// Only messages with non-empty content reach the handler, as MSG_TEXT.
					if (!TextUtils.isEmpty(imMsg.textUrl) && handler != null) {
						android.os.Message hmsg = handler
								.obtainMessage(UdeskIMFragment.MSG_TEXT);
						hmsg.obj = imMsg;

						handler.sendMessage(hmsg);

					}
				}

			}
		}

	}

	@Override
	public void authenticated(XMPPConnection arg0) {

	}

	@Override
	public void connected(XMPPConnection arg0) {

	}

	@Override
	public void connectionClosed() {
		// Both kinds of close trigger reconnect(). After disconnect() these callbacks are no
		// longer registered.
		reconnect();
	}

	@Override
	public void connectionClosedOnError(Exception arg0) {
		reconnect();
	}

	@Override
	public void reconnectingIn(int arg0) {

	}

	@Override
	public void reconnectionFailed(Exception arg0) {

	}

	@Override
	public void reconnectionSuccessful() {

	}

	private void sendPresence() {
		try {
			Presence p = new Presence(Presence.Type.available);
			p.setStatus( "online");
			connection.sendPacket(p);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Subscription requests are answered with subscribed. Unavailable presence sends
	 * MSG_AGENT_STATUS with arg1 1. Any other presence that has a status sends it with arg1 0.
	 */
	private class PresenceListener implements PacketListener {

		@Override
		public void processPacket(Packet arg0) {

			Presence p = (Presence) arg0;

			if (p.getType().equals(Presence.Type.subscribe)) {

				Presence sp = new Presence(Presence.Type.subscribed);
				sp.setTo(p.getFrom());

				try {
					connection.sendPacket(sp);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}

			} else if (p.getType().equals(Presence.Type.unavailable)) {

				if (handler != null) {
					android.os.Message msg = handler
							.obtainMessage(UdeskIMFragment.MSG_AGENT_STATUS);
					msg.arg1 = 0x01;
					handler.sendMessage(msg);
				}

			} else if (!TextUtils.isEmpty(p.getStatus())) {
				android.os.Message msg = handler
						.obtainMessage(UdeskIMFragment.MSG_AGENT_STATUS);
				msg.arg1 = 0x00;
				handler.sendMessage(msg);
			}
		}
	}
}
