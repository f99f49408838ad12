package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Base class for stream-based transports.
 * 
 */
public abstract class AbstractStreamTransport implements Connection, Runnable {

	/**
	 * Holds the owning connection's settings table, not a copy, after connect.
	 */
	public Hashtable params;
	/**
	 * Stores the secure flag passed to setSecure.
	 */
	public boolean secure;
	public DataInputStream input;
	public DataOutputStream output;

	/**
	 * The maximum time the connector waits after a failed reconnection.
	 */
	private int reconnectDelayMax = 15000;

	/**
	 * How much does the connector currently wait to reconnect
	 */
	private int waitMillis = 0;

	/**
	 * Poll wait bounds in milliseconds. An idle loop grows the wait by 50 ms per round up to the
	 * maximum; any traffic or pending request-reply resets it to the minimum.
	 */
	private int minPollInterval = 300;
	private int maxPollInterval = 10000;
	private int currentPollInterval = minPollInterval;
	private boolean requestReplyPending = false;

	/**
	 * Negative or zero disables pings; set from v-ping in milliseconds.
	 */
	private int pingInterval = -1;
	private long lastPingTime;

	/**
	 * Monitor the worker waits on between reconnect attempts; close notifies it to cut the wait
	 * short.
	 */
	private final Object lock = new Object();

	// Incremented whenever a message is received.
	private int receivedCount = 0;
	/**
	 * Counts frames written to the output stream.
	 */
	private int flushedCount = 0;

	/**
	 * Reset flag sent to the server on connect.
	 */
	private boolean reset;

	/**
	 * True when we're connected to the server.
	 */
	private boolean connected = false;

	/**
	 * True while the transport is started.
	 */
	private boolean started;

	private Thread worker;

	/**
	 * The owning connection.
	 */
	private FenlenixConnection connection;

	private Inbox inbox;
	private Mailbox outbox;

	private final AppException outboxEmptyEvent = new AppException(
			5, "Outbox empty");

	/**
	 * Time to wait for the reply to the connect frame. If this times out, an
	 * exception is thrown.
	 */
	private int receiveTimeout = 15000; /* 15 seconds */

	/**
	 * Time to wait for remaining frames from the server after the client
	 * asks for a disconnect.
	 */
	private int disconnectTimeout = 5000; /* 5 seconds */

	public abstract void openStream() throws IOException;

	public abstract void closeStream();

	public abstract int readFrame(ProtocolMessage message, int timeout)
			throws IOException, ProtocolException;

	/**
	 * Must run before send: it captures the settings, inbox and outbox used by the worker. Numeric
	 * settings that are not integers throw NumberFormatException here.
	 */
	public void connect(FenlenixConnection parent) throws ProtocolException {
		connection = parent;

		reset = connection.needsReset();

		params = connection.getSettings();
		inbox = connection.getInbox();

		outbox = connection.getOutbox();

		String param;
		if ((param = (String) params.get("v-ping")) != null) {
			lastPingTime = System.currentTimeMillis();
			pingInterval = Integer.parseInt(param);
		}
		if ((param = (String) params.get("v-reconnect")) != null) {
			reconnectDelayMax = Integer.parseInt(param);
		}
		if ((param = (String) params.get("v-recvto")) != null) {
			receiveTimeout = Integer.parseInt(param);
		}
		if ((param = (String) params.get("v-discto")) != null) {
			disconnectTimeout = Integer.parseInt(param);
		}
		if ((param = (String) params.get("v-idle")) != null) {
			maxPollInterval = Integer.parseInt(param);
			// Keeps the minimum no greater than a small v-idle, e.g. v-idle 200 lowers the minimum
			// from 300 to 200.
			if (minPollInterval > maxPollInterval) {
				minPollInterval = maxPollInterval;
			}
		}
	}

	public boolean isOpen() {
		return connected;
	}

	public void setSecure(boolean on) {
		secure = on;
	}

	/**
	 * Closing the stream first unblocks a worker waiting in a read, and the notify wakes one
	 * waiting to reconnect, so join can return.
	 */
	public synchronized void close() {
		if (!started) {
			return;
		}

		started = false;
		closeStream();
		synchronized (lock) {
			lock.notify();
		}
		try {
			worker.join();
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Ignored while already started. False does a single blocking cycle in the caller's thread and
	 * leaves started false.
	 */
	public synchronized void send(boolean autoConnect)
			throws ProtocolException, IOException {
		if (started) {
			return;
		}
		started = autoConnect;

		if (autoConnect) {
			worker = new Thread(this);
			worker.start();
		} else {
			doConnect(true);
			sendPending();
			doDisconnect(true);
		}
	}

	public void run() {
		while (started) {
			try {
				// Connect to server.
				doConnect(false);
				connected = true;

				// We are connected. Send all the messages from the outbox,
				// then get the ones from the server.
				while (started) {
					if (sendPending()) {
						if (requestReplyPending) {
							// A reply is expected: keep polling fast.
							currentPollInterval = minPollInterval;
						} else {
							// Nothing to get, so add some waiting time.
							if (currentPollInterval < maxPollInterval) {
								currentPollInterval = currentPollInterval + 50;
							}
						}
					} else {
						// We had data to send or receive, poll continuously.
						currentPollInterval = minPollInterval;
					}
				}
				// Tell the server we want to disconnect.
				doDisconnect(false);

			} catch (ProtocolException pe) {
				/*
				 * Protocol error, e.g. a failed authentication. Tell the
				 * listener and stop.
				 */
				Util.log(-2, "AbstractStreamTransport", "run",
						pe);
				connection.notifyEvent(new AppException(pe));
				started = false;
			} catch (IOException ioe) {
				/*
				 * I/O error - most probably the connection broke. If we need to
				 * reconnect, wait a little before trying again.
				 */
				String info = ioe.getClass().getName();
				Util.log(2, "AbstractStreamTransport", "run",
						"IOException");

				// Errors from SSL or certificate handling are not retried, since reconnecting
				// would fail the same way.
				if (info.indexOf("SSL") != -1 || info.indexOf("Certif") != -1) {
					Util.log(-2, "AbstractStreamTransport",
							"run", "SSL exception: ", ioe);
					connection.notifyEvent(new AppException(ioe));
					started = false;
					break;
				}

				if (connected) {
					connection.notifyEvent(new AppException(
							-3, "Connection broken"));
				}

				if (started) {
					// The wait grows by 3 seconds on each failed
					// reconnect, up to the limit specified by the
					// reconnect property.
					synchronized (lock) {
						// Reconnect backoff: 3000, 6000, 9000 ... up to the limit, default 15000.
						// The wait is never reset after a successful connect, so later failures
						// start at the current value.
						waitMillis = waitMillis + 3000;
						if (waitMillis > reconnectDelayMax) {
							waitMillis = reconnectDelayMax;
						}
						try {
							lock.wait(waitMillis);
						} catch (InterruptedException e) {
							// Nothing to do
						}
					}
				}
			} catch (SecurityException e) {
				Util.log(2, "AbstractStreamTransport", "run",
						e.getMessage());
				connection.notifyEvent(new AppException(e));
				started = false;
			} catch (Throwable t) {
				// Any other error is only printed; started is unchanged, so the loop reconnects at
				// once without a wait.
				t.printStackTrace();
			} finally {
				connected = false;
				// The stream of this round is closed before the next connect opens a new one.
				closeStream();
			}
		}
	}

	/**
	 * Send all that is in the storage queue and return true if nothing was
	 * sent and nothing was received.
	 */
	private boolean sendPending() throws ProtocolException, IOException {
		boolean empty = true;
		ProtocolMessage message, ack;

		// A simple ping method issued to ensure that the connection is open
		if (pingInterval > 0) {
			sendPing();
		}

		// Messages are taken without a wait and removed from the outbox only after being written
		// and, when requested, acknowledged, so a broken connection leaves them queued for retry.
		while ((message = outbox.receive(0)) != null) {
			connection.addSentBytes(message.write(output));
			if (message.headers.containsKey("vip.msg.rr")) {
				requestReplyPending = true;
			}
			output.flush();
			flushedCount++;

			if (message.timestamp.indexOf('A') >= 0) {
				// Wait for the acknowledgement, skipping binary frames.
				while ((ack = receiveFrame(0)).isBinary()) {
				}

				// We received the ack. Check for errors.
				if (ack.isSpecial()) {
					String s = (String) ack.params.get("eid");
					Util.log(-2, "AbstractStreamTransport",
							"shuffle", s);
					connection.notifyEvent(new AppException(
							-2, s));

					// C:NODEST is the one server error that still lets the message be removed; any
					// other error leaves it queued and stops this round.
					if (!"C:NODEST".equals(s)) {
						// Keep the message queued and stop sending.
						break;
					}
				}
			}

			// Dequeue the message that was successfully sent.
			outbox.remove(message.getId(), message.getAttachment());

			if (outbox.getStatus() == 0) {
				// Raise the event that the queue is now empty.
				connection.notifyEvent(outboxEmptyEvent);
			}

			empty = false;
		}

		// Check also for a received message.
		return (receiveFrame(currentPollInterval) == null) && empty;
	}

	// Send a ping frame when the ping interval has passed.
	private void sendPing() throws ProtocolException, IOException {
		ProtocolMessage pingCmd;
		long mil = System.currentTimeMillis();
		
		// Pings only after the interval has fully passed since the last ping, e.g. interval 30000
		// with last ping at t gives the next one after t+30000.
		if (lastPingTime + pingInterval < mil) {
			pingCmd = ProtocolMessage.createSA("999", null);
			lastPingTime = mil;
			connection.addSentBytes(pingCmd.write(output));
			output.flush();
		}
	}

	private ProtocolMessage receiveFrame(int timeout)
			throws IOException, ProtocolException {

		// The timeout is the maximum wait.
		ProtocolMessage m = new ProtocolMessage();

		// Zero means the wait ran out with no frame.
		int r = readFrame(m, timeout);
		if (r == 0) {
			// No frame was read.
			return null;
		}

		connection.addReceivedBytes(r);
		if (m.isBinary()) {
			// Hand the message to the inbox.
			inbox.send(m);
			receivedCount++;

			// A message arrived, so no reply is pending any more.
			requestReplyPending = false;

			// Acknowledged after handing the message to the inbox, so the server gets the ack only
			// for messages already queued locally.
			if (m.timestamp.indexOf('A') >= 0) {
				// Receipt requested. Send message ACK.
				Hashtable params = new Hashtable();
				params.put("mid", m.getId());
				ProtocolMessage ack = ProtocolMessage.createRA("100", params);
				connection.addSentBytes(ack.write(output));
				output.flush();
			}
		}
		return m;
	}

	private void doConnect(boolean waiting) throws ProtocolException,
			IOException {
		ProtocolMessage cmd;
		String timeinfo = "" + System.currentTimeMillis();
		Hashtable params = new Hashtable();

		String pwd = (String) connection.getAppParams().get(
				"v-password");
		String nn = connection.getNickname();
		if (pwd == null || nn == null) {
			throw new ProtocolException("C:NOINIT");
		}

		openStream();

		connection.notifyEvent(new AppException(1,
				"Connection established"));

		Hashtable table = connection.getSettings();
		String ver = (String) table.get("ver");
		String appver = (String) table.get("v-appversion");
		String profile = (String) table.get("v-profile");

		params.put("ver", ver == null ? "2" : ver);
		params.put("snd",
				connection.getAppParams().get("v-sender"));
		params.put("nn", nn);
		params.put("pwd", pwd);
		params.put("rst", "" + reset);
		params.put("appid", table.get("v-appid"));
		params.put("conn", (inbox == null) ? "c" : "s");
		params.put("push", "" + Util.hasPushRegistry());
		params.put("sid", timeinfo);

		if (appver != null) {
			params.put("v-appversion", appver);
		}

		if (profile != null) {
			params.put("prof", profile);
		}

		cmd = ProtocolMessage.createSA("001", params);
		connection.addSentBytes(cmd.write(output));
		output.flush();
		// The reset flag is sent only on the first connect; reconnects ask for no reset.
		reset = false;

		ProtocolMessage ack = new ProtocolMessage();
		int r = readFrame(ack, receiveTimeout);
		if (r == 0) {
			// A timeout occurred on receive().
			closeStream();
			throw new ProtocolException("C:TIMOUT");
		}

		connection.addReceivedBytes(r);
		// The reply must be a 001 frame with parameters; anything else is treated as bad data.
		if (ack.command.equals("001") && ack.params.size() != 0) {
			if (!"true".equals(ack.params.get("ok"))) {
				String s = (String) ack.params.get("err");
				Util.log(-2, "AbstractStreamTransport",
						"doConnect", s);
				if (s.indexOf("version") != -1) {
					connection.notifyEvent(new AppException(
							-4, s));
				} else {
					connection.notifyEvent(new AppException(
							-2, s));
				}

				// A refused login throws, so the worker stops as on any protocol error instead of
				// taking the session as connected.
				throw new ProtocolException(s);
			}

			connection.notifyEvent(new AppException(2,
					"Authenticated"));
		} else {
			throw new ProtocolException("C:BDDATA");
		}
	}

	private void doDisconnect(boolean wait) throws ProtocolException,
			IOException {
		ProtocolMessage cmd, ack;
		Hashtable params = new Hashtable(1);

		if (wait && connection.hasNoDestination()) {
			// Ask the server to send all the pending messages before
			// closing the connection.
			params.put("poll", "true");
		}
		cmd = ProtocolMessage.createSA("002", params);

		connection.addSentBytes(cmd.write(output));
		output.flush();

		// Binary frames go to the inbox through receiveFrame; the loop ends on the first
		// non-binary frame or on a timeout.
		for (;;) {
			// Get all remaining messages sent by the server.
			ack = receiveFrame(disconnectTimeout);
			if (ack == null) {
				// Timeout reached. We disconnect forcefully.
				break;
			} else if (ack.isBinary()) {
				continue;
			}
			break;
		}

		closeStream();
		connection.notifyEvent(new AppException(3,
				"Disconnected"));
	}
}
