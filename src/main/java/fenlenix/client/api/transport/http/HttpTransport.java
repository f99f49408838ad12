/*
 * Exchanges messages with a server through HTTP POST polling. connect must run first: it builds
 * the URL and Basic credentials from the connection settings and loads the connector by class
 * name. Each request carries any queued acknowledgement and a batch of outbox messages, and the
 * response is split into inbox messages and reply acknowledgements. httpPoll repeats requests
 * until nothing is left to send, receive or confirm. send either polls once on the caller's thread
 * or starts a worker that polls in a loop until close.
 */
package fenlenix.client.api.transport.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import unnamed.AppException;
import unnamed.Connection;
import unnamed.HttpConnector;
import unnamed.Inbox;
import unnamed.Mailbox;
import unnamed.ProtocolException;
import unnamed.ProtocolMessage;
import unnamed.Util;
import unnamed.FenlenixConnection;

/**
 * Implements a connection that polls the server over HTTP.
 */
public class HttpTransport implements Connection, Runnable {

	/** The servlet URL, built from the connection settings */
	public String url;

	/**
	 * Selects https with default port 8443 instead of http with 8080. It must be set before
	 * connect, which builds the URL.
	 */
	public boolean secure = false;

	/** Credentials, request header values and session state */
	private String authToken, resetFlag, userId, password, appId, cookie, session;

	/** Thread control */
	private boolean running = false;
	/**
	 * Passed to outbox.receive between polls in run; v-http-poll overrides it.
	 */
	private int pollInterval = 5000;

	/** Batch size - the number of messages to send at once. */
	private int batchSize = 5;
	private String batchValue;
	
	/** The connection this transport serves */
	private	FenlenixConnection connection;
	private Inbox inbox;
	private Mailbox outbox;

	private Thread worker;

	/**
	 * Identifies a sent message that still awaits the server's reply acknowledgement. httpPoll
	 * keeps looping while it is set.
	 */
	private String pendingId;
	private Object pendingValue;
	/**
	 * Messages sent without needing a reply; they leave the outbox after the next HTTP 200.
	 */
	private final Vector pendingReplies = new Vector();
	/**
	 * Acknowledgement for a received message, written at the start of the next request body. Only
	 * one may be outstanding at a time.
	 */
	private ProtocolMessage pendingAck;

	private int sentCount = 0, receivedCount = 0;

	/**
	 * fail clears this, so the worker announces the connection again after its next successful
	 * poll.
	 */
	private boolean connected = false;
	private final AppException emptyOutboxEvent = new AppException(5, "Outbox empty");

	private HttpConnector httpConnector;

	/**
	 * An unset v-httpport defaults to 8080 or 8443, and 80 is left implicit. Any other value is
	 * appended, so 9000 gives :9000. Host and domain are joined with no separator between them.
	 */
	public synchronized void connect(FenlenixConnection connection) throws ProtocolException {
		Hashtable settings = connection.getSettings();
		String password = (String) connection.getAppParams().get("v-password");

		this.connection = connection;
		inbox = connection.getInbox();
		outbox = connection.getOutbox();
		session = "" + System.currentTimeMillis();
		resetFlag = connection.needsReset() ? "true" : "false";
		String port = (String) settings.get("v-httpport");
		if (port == null) {
			port = (secure ? ":8443" : ":8080");
		} else if ("80".equals(port)) {
			port = "";
		} else {
			port = ':' + port;
		}
		url = (secure ? "https://" : "http://") + settings.get("v-host") + settings.get("v-domain") + port + "/servlets/hcs";
		Util.log(2, "HttpTransport", "init", "url=" + url);
		String tmp;
		if ((tmp = (String) settings.get("v-http-batch")) != null) {
			// A non-numeric value makes parseInt throw out of connect.
			batchSize = Integer.parseInt(tmp);
		}
		if ((tmp = (String) settings.get("v-http-poll")) != null) {
			pollInterval = Integer.parseInt(tmp);
		}
		batchValue = "" + batchSize;
		userId = this.connection.getNickname();
		this.password = password;
		this.appId = (String) settings.get("v-appid");
		this.authToken = encodeBase64(userId + ":" + password);

		// The connector is created by class name, so HttpWrapper must stay loadable under exactly
		// that name.
		httpConnector = (HttpConnector) Util.createInstance("fenlenix.client.api.transport.http.HttpWrapper");
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public void send(boolean wait)
		throws ProtocolException, IOException {
		// With wait, a worker thread polls repeatedly. Otherwise one poll runs on the caller, and
		// its failures are thrown as ProtocolException.
		if (wait) {
			running = true;
			worker = new Thread(this);
			worker.start();
		} else {
			// Poll synchronously
			httpPoll(false);
		}
	}

	/**
	 * Executes HTTP POSTs, sending batches of messages and processing replies
	 * until nothing is left to exchange.
	 * 
	 * @return <code>true</code> if all requests succeeded
	 */
	public boolean httpPoll(boolean wait)
		throws IOException, ProtocolException {
		final String mn = "httpPoll";
		boolean done;
		Object c = null;
		Hashtable settings = connection.getSettings();
		String ver = (String) settings.get("ver");
		String aver = (String) settings.get("v-appversion");
		AppException event = new AppException(8);
		do {
			try {
				c = httpConnector.open(url, HttpConnection.POST);

				httpConnector.setHeader(c, "Content-Type", "text/plain;charset=UTF-8");
				httpConnector.setHeader(c, "Cache-Control", "no-cache");
				httpConnector.setHeader(c, "Pragma", "no-cache");
				httpConnector.setHeader(c, "Connection", "Keep-Alive");
				// Authorization header
				httpConnector.setHeader(c, "Authorization", "Basic " + authToken);
				// Session header
				httpConnector.setHeader(c, "vip.sess", session);
				// set cookie from last response if present
				if (cookie != null) {
					httpConnector.setHeader(c, "Cookie", cookie);
				}
				httpConnector.setHeader(c, "vip.ver", (ver == null ? "3" : ver));
				httpConnector.setHeader(c, "vip.appid", appId);
				httpConnector.setHeader(c, "vip.push", "false");
				httpConnector.setHeader(c, "vip.batch", batchValue);
				// reset header
				httpConnector.setHeader(c, "vip.reset", resetFlag);
				// close-connection
				httpConnector.setHeader(c, "vip.cconn", "" + (inbox == null));
				// app version, if configured
				if (aver != null) {
					httpConnector.setHeader(c, "vip.aver", aver);
				}

				// Write pending ack and outgoing messages
				DataOutputStream dataStream = httpConnector.openOutputStream(c);
				// done starts true only when writeBatch reports nothing more to send.
				done = !writeBatch(dataStream);
				dataStream.close();

				// Read response
				int resCode = httpConnector.getResponseCode(c);
				long contentLength = httpConnector.getLength(c);
				// These fixed amounts are added to the byte counters on every request, in addition
				// to the message sizes counted elsewhere.
				connection.addReceivedBytes(260);
				connection.addSentBytes(410);
				connection.notifyEvent(event);
				if (resCode == HttpConnection.HTTP_OK) {
					InputStream in = httpConnector.openInputStream(c);
					// The first response byte is consumed here; a 0 or end of stream marks the
					// body as empty.
					boolean empty = in.read() <= 0;
					ProtocolMessage ack;
					// An HTTP 200 confirms the previous batch, so messages that need no reply are
					// removed now.
					for (Enumeration e = pendingReplies.elements(); e.hasMoreElements();) {
						ack = (ProtocolMessage) e.nextElement();
						outbox.remove(ack.getId(), ack.getAttachment());
						if (outbox.getStatus() == 0) {
							connection.notifyEvent(emptyOutboxEvent);
						}
					}
					pendingReplies.removeAllElements();

					// readBatch is skipped only when the body is empty and at most one byte was
					// announced. A length of -1 means read until end of stream.
					boolean moreReplies = !(empty && contentLength <= 1)
						&& readBatch(new DataInputStream(in), contentLength);
					done = done && !moreReplies;
					in.close();

					// found cookie
					String cookieField = httpConnector.getHeader(c, "Set-Cookie");
					if (cookieField != null) {
						int end = cookieField.indexOf(';');
						// Only the name=value part before the first semicolon is kept and sent
						// back as Cookie.
						cookie = end >= 0 ? cookieField.substring(0, end) : cookieField;
					}

				} else if (resCode == 499) {
					fail(wait, -4, "C:VERSIO");
					// Errors 499 and 401 clear running, which ends the worker loop. Other status
					// codes return false after a 5 second pause and leave the worker running.
					return running = false;
				} else if (resCode == HttpConnection.HTTP_UNAUTHORIZED) {
					fail(wait, -5, "C:NOAUTH");
					return running = false;
				} else {
					Util.log(-2, "HttpTransport", mn, "HTTP error " + resCode
						+ ": " + httpConnector.getResponseMessage(c));
					fail(wait, -2, "C:CTCONN");
					Util.sleep(5000);
					return false;
				}
			} finally {
				if (c != null) {
					httpConnector.close(c);
				}
				Runtime.getRuntime().gc();
			}
		} while (!done || pendingAck != null || pendingId != null);
		return true;
	}

	/**
	 * In worker mode, an error becomes an event and the connection is marked down; in direct mode
	 * it is thrown.
	 */
	private void fail(boolean wait, int code, String msg) throws ProtocolException {
		Util.log(-2, "HttpTransport", "HttpTransport", msg);
		if (wait) {
			AppException event = new AppException(code, msg);
			connection.notifyEvent(event);
			// force reconnect
			connected = false;
		} else {
			throw new ProtocolException(msg);
		}
	}

	/* @see java.lang.Runnable#run() */
	public void run() {
		final String mn = "run";
		do {
			try {
				// Events 1 and 2 are raised on the first successful poll and again after each
				// failure that cleared connected.
				if (this.httpPoll(true) && !connected) {
					connected = true;
					connection.notifyEvent(new AppException(1));
					connection.notifyEvent(new AppException(2));
				}
			} catch (IOException e) {
				// An IOException with message -36 retries after 5 seconds without raising an event
				// or calling the outbox.
				if ("-36".equals(e.getMessage())) {
					Util.sleep(5000);
					continue;
				} else {
					connection.notifyEvent(new AppException(e));
					Util.sleep(5000);
				}
			} catch (Throwable e) {
				// Any Throwable other than IOException is reported and ends the worker.
				connection.notifyEvent(new AppException(e));
				Util.sleep(5000);
				break;
			}
			// wait for messages to send
			try {
				outbox.receive(pollInterval);
			} catch (ProtocolException e) {
				Util.log(-2, "HttpTransport", mn, e);
			}
		} while (running);
	}

	/**
	 * Does nothing unless send(true) started a worker. It returns only after run has exited.
	 */
	public synchronized void close() {
		Thread theThread = this.worker;
		if (theThread != null) {
			running = false;
			outbox.getQueue().close();
			try {
				theThread.join();
			} catch (InterruptedException e) {
			}
			this.worker = null;
		}
	}

	public synchronized boolean isOpen() {
		return connected;
	}

	/**
	 * Standard Base64 of s.getBytes(), turning each 3 bytes into 4 characters with '=' padding.
	 * For example, Ma (0x4D 0x61) yields indices 19, 22 and 4, giving TWE plus one '='.
	 */
	public static String encodeBase64(String s) {
		byte [] b = s.getBytes();
		int len = b.length;
		StringBuffer sb = new StringBuffer(((len / 3) + 1) * 4);
		int v, i;

		for (i = 0; i < len;) {
			// -----
			v = (b[i] >> 2) & 0x3F;
			sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
				.charAt(v));
			// -----
			v = (0x3F & (b[i] << 4));
			if (++i < len) {
				v |= (b[i] >> 4) & 0x0F;
			}
			sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
				.charAt(v));
			// -----
			if (i < len) {
				v = (0x3F & (b[i] << 2));
				if (++i < len) {
					v |= (b[i] >> 6) & 0x03;
				}
				sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
					.charAt(v));
			} else {
				// Moving i past len here makes the fourth position pad as well.
				++i;
				sb.append('=');
			}
			// -----
			if (i < len) {
				v = b[i] & 0x3F;
				sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
					.charAt(v));
			} else {
				sb.append('=');
			}
			++i;
		}
		return sb.toString();
	}

	/**
	 * Writes a batch of messages to the server.
	 * @param o The data sink.
	 */
	private boolean writeBatch(DataOutputStream o)
		throws IOException, ProtocolException {
		boolean more = false;
		// leading 0 byte
		o.write(0);
		// append pending ack, if any
		if (pendingAck != null) {
			pendingAck.write(o);
			pendingAck = null;
		}

		// Sends at most batchSize messages, capped by outbox.getStatus(). With batchSize 5 and
		// status 7, five are sent and more is true because the fifth fills the batch.
		int count = Math.min(batchSize, outbox.getStatus());
		ProtocolMessage msg;

		for (int i = 0; i < count; i++) {
			msg = outbox.receive(0, i);
			if (msg == null) {
				break;
			}
			connection.addSentBytes(msg.write(o));
			sentCount++;
			// A timestamp containing A marks a message that needs a reply. It is remembered as
			// pending and ends the batch, so only one such message is in flight at a time.
			if (msg.timestamp.indexOf('A') >= 0) {
				pendingId = msg.getId();
				pendingValue = msg.getAttachment();
				more = true;
				break;
			} else {
				pendingReplies.addElement(msg);
				if (i == batchSize - 1) {
					more = true;
				}
			}
		}
		return more;
	}

	/**
	 * Forwards received messages and ACKs pending replies to the outbox.
	 * @param in The data source.
	 * @param contentLength The number of bytes to read or -1 if until EOF.
	 */
	private boolean readBatch(DataInputStream in, long contentLength)
		throws IOException, ProtocolException {
		final String mn = "processResponse";
		// The number of messages processed
		int processed = 0;

		// With -1 the loop reads until end of stream. Otherwise it reads while more than one
		// announced byte remains, subtracting each message's size.
		boolean processAll = contentLength == -1;
		ProtocolMessage msg;
		int read = 0;

		for (; processAll || contentLength > 1; ) {
			msg = new ProtocolMessage();
			try {
				read = msg.readMessage(in);
				connection.addReceivedBytes(read);
				processed++;
				contentLength -= read;
			} catch (EOFException e) {
				// At end of stream, the result reports whether the previous read returned any
				// bytes.
				return read > 0; // Invalid record, discard
			} catch (IOException e) {
				connection.notifyEvent(new AppException(e));
				return false;
			}
			if (msg.isTagRA()) {
				// A reply acknowledgement removes the pending message unless it carries an error
				// other than C:NODEST. pendingId is cleared either way, and any error text is
				// logged and raised as event -2.
				if (!msg.isSpecial() || "C:NODEST".equals(msg.params.get("eid"))) {
					outbox.remove(pendingId, pendingValue);
				}
				pendingId = null;
				if (outbox.getStatus() == 0) {
					connection.notifyEvent(emptyOutboxEvent);
				}
				if (msg.isSpecial()) {
					String message = (String)msg.params.get("err");
					Util.log(-2, "HttpTransport", mn, message);
					connection.notifyEvent(new AppException(-2, message));
				}
			} else {
				// Only binary messages reach the inbox; other messages that are not
				// acknowledgements are dropped.
				if (msg.isBinary()) {
					inbox.send(msg);
					receivedCount++;
					// Add RA to pending ACKs
					if (msg.timestamp.indexOf('A') >= 0) {
						// A second message needing a reply, arriving before the first
						// acknowledgement has been sent, is rejected as C:BDDATA.
						if (pendingAck != null) {
							throw new ProtocolException("C:BDDATA");
						}
						Hashtable params = new Hashtable(1);
						params.put("mid", msg.getId());
						pendingAck = ProtocolMessage.createRA("100", params);
					}
				}
			}
		}
		return read > 0;
	}
}
