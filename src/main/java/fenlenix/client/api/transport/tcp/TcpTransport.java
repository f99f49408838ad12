package fenlenix.client.api.transport.tcp;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import unnamed.AbstractStreamTransport;
import unnamed.ProtocolException;
import unnamed.ProtocolMessage;
import unnamed.Util;

/**
 * This transport implementation uses TCP streams to communicate with the server.
 */
public class TcpTransport extends AbstractStreamTransport {

	/**
	 * Connection to the server.
	 */
	private StreamConnection connection = null;

	/**
	 * Creates the TCP transport and connection.
	 * 
	 * @throws IOException
	 *             propagated from TCP transport
	 */
	public void openStream() throws IOException {
		// use the port-address, if one is configured
		String port;
		if ((port = (String) this.params.get("v-socketport")) == null) {
			// use default port, secure or non-secure
			port = "" + (this.secure ? 12013 : 12012);
		}

		// create connection
		connection = (StreamConnection) Connector.open(
				(this.secure ? "ssl://" : "socket://") + params.get("v-host") + params.get("v-domain") + ":" + port,
				Connector.READ_WRITE);
		input = connection.openDataInputStream();
		output = connection.openDataOutputStream();
	}

	/**
	 * Closes the TCP connection and its streams.
	 */
	public void closeStream() {
		// Close failures are swallowed, so closing never throws to the caller.
		try {
			if (input != null)
				input.close();
			if (output != null)
				output.close();
			if (connection != null)
				connection.close();
		} catch (IOException x) {
			// ignore
		}
	}

	/**
	 * Returns 0 when nothing arrived within the timeout; a timeout of 0 means block until a
	 * message is read.
	 */
	public int readFrame(ProtocolMessage message, int timeoutMillis) throws IOException, ProtocolException {
		// no timeout: block until a message is read
		if (timeoutMillis == 0) {
			return message.readMessage(input);
		}

		final int sleep = 500;
		// With a 500 ms step, 1200 ms gives 2 loops; since the loop runs loops+1 times, the wait
		// can reach 1500 ms, and any timeout under 500 still gets one check.
		final int loops = timeoutMillis / sleep;

		for (int i = 0; i <= loops; i++) {
			// so if there is some data on the input
			if (input.available() > 0) {
				// read it, which also might throw an IOException on broken connections
				return message.readMessage(input);
			}

			Util.sleep(sleep);
		}

		// If we got here, no data had come until the timeout was passed. Then
		// we return no data
		return 0;
	}
}
