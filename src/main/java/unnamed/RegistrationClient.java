package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Client for registering a nickname with the server over HTTP. Request
 * parameters are sent as hex-encoded headers.
 */
public class RegistrationClient {

	private String url;

	private HttpConnector transport;

	/**
	 * @param host server host
	 * @param serverId text appended directly after the host
	 * @param port server port or null for defaults (8443 secure, 8080
	 *            otherwise); "80" leaves the port out
	 * @param secure Whether to use secure connections (HTTPS)
	 */
	public void open(String host, String serverId, String port, boolean secure) throws ProtocolException {
		if (null == port) {
			port = secure ? ":8443" : ":8080";
		} else if ("80".equals(port)) {
			port = "";
		} else {
			port = ':' + port;
		}
		this.url = (secure ? "https" : "http") + "://" + host + serverId + port + "/netreg/reg2";
		transport = (HttpConnector)Util.createInstance("fenlenix.client.api.transport.http.HttpWrapper");
	}

	/**
	 * Registers the nickname with the server and returns the "vaddr" value of
	 * the response.
	 */
	public String register(String nickname, String password, Hashtable extendedParams) throws IOException, ProtocolException {
		Hashtable resp = request("register", nickname, password, extendedParams, false);
		return (String)resp.get("vaddr");
	}

	/**
	 * Sends a reregister request for the nickname and returns the "vaddr" value
	 * of the response.
	 */
	public String reregister(String nickname, String password) throws IOException, ProtocolException {
		Hashtable resp = request("reregister", nickname, password, new Hashtable(), false);
		return (String)resp.get("vaddr");
	}

	/**
	 * Sends the specified op/parameters to the server and returns a Hashtable of
	 * the parameters in the response.
	 */
	public Hashtable post(Hashtable op) throws ProtocolException, IOException {
		// All parameters travel as headers, so the request is a GET with no body.
		Object connection = transport.open(url, "GET");
		try {
			transport.setHeader(connection, "Content-Type", "text/plain;charset=UTF-8");
			transport.setHeader(connection, "Cache-Control", "no-cache");
			transport.setHeader(connection, "Pragma", "no-cache");
			writeParams(op, connection);
			if (transport.getResponseCode(connection) == 200) {
				DataInputStream in = transport.openInputStream(connection);
				// Response body is a short count followed by that many readUTF key/value pairs.
				int numParams = in.readShort();
				Hashtable response = new Hashtable(numParams);
				for (int i = 0; i < numParams; i++) {
					String k = in.readUTF();
					String v = in.readUTF();
					response.put(k, v);
				}
				return response;
			} else {
				throw new ProtocolException("C:SRVERR");
			}
		} finally {
			// The connection is closed on every path, including a non-200 status and a read
			// failure.
			transport.close(connection);
		}
	}

	/**
	 * Sends each name/value parameter as a "v-reg-" request header with the
	 * value hex-encoded.
	 */
	private void writeParams(Hashtable params, Object connection) throws IOException {
		Enumeration iter = params.keys();
		while (iter.hasMoreElements()) {
			String name = (String)iter.nextElement();
			String value = (String)params.get(name);
			// A null value throws NullPointerException here. Header names look like "v-reg-nn".
			transport.setHeader(connection, new StringBuffer().append("v-reg-").append(name).toString(), Util.toHex(value.getBytes()));
		}
	}

	/**
	 * Sends the op with the specified name/value parameters. Unless ignoreStatus
	 * is set, checks for a response with the viperast parameter of "ok", and
	 * returns a Hashtable of the returned parameters.
	 */
	private Hashtable request(String op, String nickname, String password, Hashtable params, boolean ignoreStatus) throws IOException, ProtocolException {
		// Writes into the caller's table, so entries under viperaop, nn, pver and pw are
		// overwritten and stay in that table afterwards.
		if (params == null)
			params = new Hashtable();
		params.put("viperaop", op);
		params.put("nn", nickname);
		params.put("pver", "1");
		if (password != null) {
			params.put("pw", password);
		}
		Hashtable response = post(params);
		String status;
		// A missing status gives a ProtocolException with a null message.
		if (!ignoreStatus && !"ok".equals(status = (String)response.get("viperast"))) {
			throw new ProtocolException(status);
		}
		return response;
	}
}
