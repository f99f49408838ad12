/*
 * Part of the messaging server stand-in (see MessagingServer): one client connected to the gateway
 * over TCP. SA 001 logs in and is answered by a 001 frame with ok true, or false with err; message
 * frames go both ways, each delivered message waiting for its RA 100; SA 999 is a ping; SA 002
 * asks to disconnect and is answered before the socket closes.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

import unnamed.ProtocolException;
import unnamed.ProtocolMessage;

class SocketSession extends Thread {

	private final MessagingServer server;
	private final Socket socket;
	private DataOutputStream out;
	private MessagingServer.Account account;
	/** Id of the delivered message that waits for its acknowledgement. */
	private String inFlight;

	SocketSession(MessagingServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
		setDaemon(true);
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			ProtocolMessage login = new ProtocolMessage();
			login.readMessage(in);
			Hashtable params = login.params == null ? new Hashtable() : login.params;
			String ver = (String) params.get("ver");
			account = server.login((String) params.get("nn"), (String) params.get("pwd"));
			Hashtable reply = new Hashtable();
			if (!"001".equals(login.command) || !"2".equals(ver) && !"3".equals(ver)) {
				reply.put("err", "C:VERSIO wrong version");
			} else if (account == null) {
				reply.put("err", "C:NOAUTH wrong nickname or password");
			}
			reply.put("ok", "" + !reply.containsKey("err"));
			write(ProtocolMessage.createRA("001", reply));
			MessagingServer.log("TCP login " + params.get("nn") + ": " + reply);
			if (reply.containsKey("err")) {
				return;
			}
			server.attach(account, this);
			push();
			for (;;) {
				ProtocolMessage frame = new ProtocolMessage();
				frame.readMessage(in);
				if (frame.isTagSA() && "002".equals(frame.command)) {
					write(ProtocolMessage.createRA("002", null));
					MessagingServer.log("TCP logout " + account.nickname);
					return;
				}
				ProtocolMessage answer = server.handle(account, frame);
				if (answer != null) {
					write(answer);
				}
				if (frame.isTagRA() && "100".equals(frame.command)) {
					synchronized (this) {
						inFlight = null;
					}
					push();
				}
			}
		} catch (IOException | ProtocolException e) {
			MessagingServer.log("TCP session ended: " + e);
		} finally {
			if (account != null) {
				server.detach(account, this);
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Sends the user's next queued message unless one already waits for its acknowledgement. */
	void push() {
		ProtocolMessage next = server.nextFor(account);
		synchronized (this) {
			if (inFlight == null && next != null) {
				try {
					write(next);
					inFlight = next.getId();
				} catch (IOException | ProtocolException e) {
					MessagingServer.log("TCP push failed: " + e);
				}
			}
		}
	}

	private synchronized void write(ProtocolMessage frame) throws IOException, ProtocolException {
		frame.write(out);
		out.flush();
	}
}
