/*
 * Stand-in for the app's messaging server, which cannot be had here: the registry (GET
 * /netreg/reg2), the gateway over HTTP (POST /servlets/hcs) on one port, and the gateway over TCP
 * on another. Written from the client's code; it keeps its accounts in memory while it runs,
 * reuses the app's framing classes (ProtocolMessage, HashtableSerializer, Util) and prints what
 * it does on its console.
 *
 * Run: java -cp shootsend-stubs.jar:shootsend.jar server.MessagingServer [httpPort [socketPort]]
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.HashtableSerializer;
import unnamed.ProtocolException;
import unnamed.ProtocolMessage;
import unnamed.Util;

public class MessagingServer {

	/** The gateway module every client message is addressed to (x-gateway in acme.conf). */
	public static final String GATEWAY = "gateway";

	/** An HTTP client that polled this recently counts as online. */
	private static final long ONLINE_MILLIS = 20000;

	/** A registered user. */
	static class Account {
		String nickname;
		String hash;
		String sender;
		Hashtable profile;
		boolean chat;
		long lastPoll;
		SocketSession session;
		/** Messages waiting for this user until the client acknowledges them. */
		final Vector queue = new Vector();
	}

	private final Hashtable accounts = new Hashtable();
	private final HttpServer http;
	private final ServerSocket socket;
	private int nextId = 1;

	public MessagingServer(int httpPort, int socketPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/netreg/reg2", exchange -> answer(exchange, register(exchange)));
		http.createContext("/servlets/hcs", exchange -> poll(exchange));
		http.start();
		socket = new ServerSocket(socketPort);
		Thread acceptor = new Thread(() -> {
			try {
				for (;;) {
					new SocketSession(this, socket.accept()).start();
				}
			} catch (IOException closed) {
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		log("registry and HTTP gateway on port " + getHttpPort() + ", TCP gateway on port "
				+ getSocketPort());
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getSocketPort() {
		return socket.getLocalPort();
	}

	public void close() throws IOException {
		http.stop(0);
		socket.close();
	}

	public synchronized boolean isChatEnabled(String nickname) {
		return ((Account) accounts.get(nickname.toLowerCase())).chat;
	}

	public synchronized boolean isOnSocket(String nickname) {
		return ((Account) accounts.get(nickname.toLowerCase())).session != null;
	}

	public synchronized boolean hasQueued(String nickname) {
		return !((Account) accounts.get(nickname.toLowerCase())).queue.isEmpty();
	}

	static void log(String text) {
		System.out.println("[server] " + text);
	}

	// ---------------------------------------------------------------- registry

	/**
	 * Answers a register or reregister request; the parameters come as hex-encoded "v-reg-"
	 * headers.
	 */
	private synchronized Hashtable register(HttpExchange exchange) throws IOException {
		Hashtable params = new Hashtable();
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			String name = header.getKey().toLowerCase();
			if (name.startsWith("v-reg-")) {
				params.put(name.substring(6), fromHex(header.getValue().get(0)));
			}
		}
		String op = (String) params.get("viperaop");
		String nn = (String) params.get("nn");
		String pw = (String) params.get("pw");
		Account account = nn == null ? null : (Account) accounts.get(nn.toLowerCase());
		String error = null;
		if (!"1".equals(params.get("pver"))) {
			error = "C:VERSIO";
		} else if ("register".equals(op)) {
			if (nn.length() < 3) {
				error = "C:SHNICK";
			} else if (nn.length() > 16) {
				error = "C:LNNICK";
			} else if (!isPlainName(nn)) {
				error = "C:BDNICK";
			} else if (pw == null || pw.length() < 4) {
				error = "C:BDPASS";
			} else if (account != null) {
				error = "C:EXNICK";
			} else {
				account = new Account();
				account.nickname = nn;
				account.hash = "" + Util.hash(pw);
				account.sender = "" + (10000000 + accounts.size() + 1);
				params.remove("pw");
				account.profile = params;
				accounts.put(nn.toLowerCase(), account);
			}
		} else if ("reregister".equals(op)) {
			if (account == null) {
				error = "C:NONICK";
			} else if (pw == null || !account.hash.equals("" + Util.hash(pw))) {
				error = "C:NOAUTH";
			}
		} else {
			error = "C:INTERN";
		}
		Hashtable response = new Hashtable();
		response.put("viperast", error == null ? "ok" : error);
		if (error == null) {
			response.put("vaddr", account.sender);
		}
		log(op + " " + nn + ": " + response.get("viperast"));
		return response;
	}

	private static boolean isPlainName(String nn) {
		for (int i = 0; i < nn.length(); i++) {
			char c = nn.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '.') {
				return false;
			}
		}
		return true;
	}

	private static String fromHex(String hex) throws IOException {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(bytes, "UTF-8");
	}

	private static void answer(HttpExchange exchange, Hashtable response) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(response.size());
		for (Enumeration e = response.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			out.writeUTF(key);
			out.writeUTF((String) response.get(key));
		}
		send(exchange, 200, bytes.toByteArray());
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// ---------------------------------------------------------------- gateway

	/** Checks a nickname and the password hash the client stored at registration. */
	synchronized Account login(String nickname, String hash) {
		Account account = nickname == null ? null : (Account) accounts.get(nickname.toLowerCase());
		return account != null && account.hash.equals(hash) ? account : null;
	}

	/**
	 * One HTTP poll: the body is a 0 byte then frames; the answer is a byte telling whether frames
	 * follow, then the acknowledgements and at most one queued message, which asks for a receipt.
	 */
	private void poll(HttpExchange exchange) throws IOException {
		String ver = exchange.getRequestHeaders().getFirst("vip.ver");
		if (!"2".equals(ver) && !"3".equals(ver)) {
			send(exchange, 499, new byte[0]);
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String[] credentials = auth == null || !auth.startsWith("Basic ") ? new String[0]
				: new String(Base64.getDecoder().decode(auth.substring(6)), "UTF-8").split(":", 2);
		Account account = credentials.length < 2 ? null : login(credentials[0], credentials[1]);
		if (account == null) {
			send(exchange, 401, new byte[0]);
			return;
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(answer);
		out.write(0);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(exchange
					.getRequestBody())));
			in.read();
			while (in.available() > 0) {
				ProtocolMessage frame = new ProtocolMessage();
				frame.readMessage(in);
				ProtocolMessage reply = handle(account, frame);
				if (reply != null) {
					reply.write(out);
				}
			}
			ProtocolMessage next;
			synchronized (this) {
				account.lastPoll = System.currentTimeMillis();
				next = nextFor(account);
			}
			if (next != null) {
				next.write(out);
			}
		} catch (ProtocolException e) {
			log("bad frame from " + account.nickname + ": " + e.getMessage());
		}
		byte[] body = answer.toByteArray();
		body[0] = (byte) (body.length > 1 ? 1 : 0);
		send(exchange, 200, body);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	/**
	 * Handles one frame from a logged-in client and returns the frame to answer with, or null: a
	 * message that asks for a receipt gets RA 100, or RA 999 with the error; RA 100 from the
	 * client acknowledges a delivered message.
	 */
	ProtocolMessage handle(Account account, ProtocolMessage frame) throws IOException {
		if (frame.isTagRA() && "100".equals(frame.command)) {
			synchronized (this) {
				ProtocolMessage acked = nextFor(account);
				if (acked != null && acked.equals(frame.params.get("mid"))) {
					account.queue.removeElementAt(0);
				}
			}
			return null;
		}
		if (!frame.isBinary()) {
			return null;
		}
		String error = route(account, frame);
		if (frame.timestamp.indexOf('A') < 0) {
			return null;
		}
		Hashtable params = new Hashtable();
		if (error == null) {
			params.put("mid", frame.getId());
			return ProtocolMessage.createRA("100", params);
		}
		params.put("eid", error.substring(0, 8));
		params.put("err", error);
		return ProtocolMessage.createRA("999", params);
	}

	/**
	 * Routes a client message by its kind, which travels in the receiver field; returns the error
	 * text, starting with its code, or null.
	 */
	private synchronized String route(Account from, ProtocolMessage frame) throws IOException {
		String kind = frame.receiver;
		byte[] body = frame.body instanceof byte[] ? (byte[]) frame.body : new byte[0];
		if (!GATEWAY.equals(frame.sender)) {
			return "C:NODEST: no module " + frame.sender;
		}
		if ("ss.msg".equals(kind)) {
			String unknown = "";
			String dest = (String) frame.headers.get("dest");
			String[] recipients = dest == null ? new String[0] : dest.split(",");
			for (int i = 0; i < recipients.length; i++) {
				String address = recipients[i].trim();
				int colon = address.indexOf(':');
				String scheme = colon < 0 ? "" : address.substring(0, colon);
				Account to = (Account) accounts.get(address.substring(colon + 1).toLowerCase());
				if (("acme".equals(scheme) || "fenlenix".equals(scheme)) && to != null) {
					deliver(to, kind, from.nickname, frame.headers.get("vip.msg.tstamp"), body);
				} else if ("mailto".equals(scheme) || "skype".equals(scheme)) {
					log(from.nickname + ": message handed on to " + address);
				} else {
					unknown += " " + address;
				}
			}
			return unknown.length() == 0 ? null : "C:NODEST: unknown recipient" + unknown;
		} else if ("ss.search".equals(kind)) {
			Hashtable found = search(HashtableSerializer.deserialize(body));
			log(from.nickname + " searched: " + found.size() + " found");
			deliver(from, kind, null, null, HashtableSerializer.serialize(found));
			return null;
		} else if ("ss.chat".equals(kind)) {
			from.chat = "1".equals(new DataInputStream(new ByteArrayInputStream(body)).readUTF());
			log(from.nickname + ": chat " + (from.chat ? "on" : "off"));
			return null;
		}
		return "C:NOTSUP: unknown kind " + kind;
	}

	/** Queues a message for a user; it stays queued until that client acknowledges it. */
	private void deliver(Account to, String kind, String from, Object timestamp, byte[] body) {
		ProtocolMessage message = new ProtocolMessage(ProtocolMessage.TAG_BB);
		message.setId("srv:" + nextId++);
		message.sender = GATEWAY;
		message.receiver = kind;
		message.subject = "4";
		message.timestamp = "AP";
		message.headers = new Hashtable();
		message.headers.put("vip.ss.from", from == null ? GATEWAY : "fenlenix:" + from);
		message.headers.put("vip.msg.tstamp", timestamp == null ? "" + System.currentTimeMillis()
				: timestamp);
		message.body = body;
		to.queue.addElement(message);
		log(kind + " from " + (from == null ? GATEWAY : from) + " queued for " + to.nickname);
		if (to.session != null) {
			to.session.push();
		}
	}

	/**
	 * Finds the users that match every field of the query; an empty field matches all. The
	 * answer maps each nickname to its first and last name, country, birth year and gender.
	 */
	private Hashtable search(Hashtable query) {
		Hashtable found = new Hashtable();
		String[] years = ((String) query.get("age")).split("-");
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
			Account account = (Account) e.nextElement();
			Hashtable row = new Hashtable();
			row.put("first", profile(account, "first"));
			row.put("last", profile(account, "last"));
			String locale = profile(account, "locale");
			row.put("country", locale.length() > 3 ? locale.substring(3).toUpperCase() : "");
			row.put("age", profile(account, "birthyear"));
			row.put("gender", profile(account, "gender"));
			int born;
			try {
				born = Integer.parseInt((String) row.get("age"));
			} catch (NumberFormatException unknown) {
				born = year;
			}
			boolean online = account.session != null
					|| System.currentTimeMillis() - account.lastPoll < ONLINE_MILLIS;
			if (matches(query, "nickname", account.nickname) && matches(query, "first", row)
					&& matches(query, "last", row) && matches(query, "country", row)
					&& ("all".equals(query.get("gender")) || query.get("gender").equals(row.get("gender")))
					&& born >= Integer.parseInt(years[0]) && born <= Integer.parseInt(years[1])
					&& (online || !"y".equals(query.get("online")))) {
				found.put(account.nickname, row);
			}
		}
		return found;
	}

	private static String profile(Account account, String key) {
		Object value = account.profile.get(key);
		return value == null ? "" : (String) value;
	}

	private static boolean matches(Hashtable query, String key, Hashtable row) {
		return matches(query, key, (String) row.get(key));
	}

	private static boolean matches(Hashtable query, String key, String value) {
		String wanted = ((String) query.get(key)).trim().toLowerCase();
		return value.toLowerCase().startsWith(wanted);
	}

	/** The message to send next to a user, or null. */
	synchronized ProtocolMessage nextFor(Account account) {
		return account.queue.isEmpty() ? null : (ProtocolMessage) account.queue.firstElement();
	}

	synchronized void attach(Account account, SocketSession session) {
		account.session = session;
	}

	synchronized void detach(Account account, SocketSession session) {
		if (account.session == session) {
			account.session = null;
		}
	}

	public static void main(String[] args) throws IOException {
		new MessagingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? Integer.parseInt(args[1]) : 12012);
	}
}
