/*
 * Implements HttpConnector on top of MIDP HttpConnection. The Object handle passed to every method
 * is the HttpConnection returned by open, and each call casts it back.
 */
package fenlenix.client.api.transport.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.HttpConnector;

/**
 * Wraps calls to Connector. This class is loaded by name at runtime.
 */
public class HttpWrapper implements HttpConnector {

	/* @see unnamed.HttpConnector#close(java.lang.Object) */
	public void close(Object c) {
		// Close errors are ignored, so the call can sit in a finally block as it does in httpPoll.
		try {
			((HttpConnection) c).close();
		} catch (IOException e) {
		}
	}

	/* @see unnamed.HttpConnector#getResponseCode(java.lang.Object) */
	public int getResponseCode(Object c) throws IOException {
		return ((HttpConnection) c).getResponseCode();
	}

	/* @see unnamed.HttpConnector#getResponseMessage(java.lang.Object) */
	public String getResponseMessage(Object c) throws IOException {
		return ((HttpConnection) c).getResponseMessage();
	}

	/* @see unnamed.HttpConnector#getLength(java.lang.Object) */
	public long getLength(Object c) throws IOException {
		// HttpConnection returns -1 when the length is unknown, and HttpTransport then reads until
		// end of stream.
		return ((HttpConnection) c).getLength();
	}

	/* @see unnamed.HttpConnector#open(java.lang.String, java.lang.String) */
	public Object open(String url, String method) throws IOException {
		// The request method is set here, before any header or stream call, while the connection
		// still accepts request settings.
		HttpConnection c = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
		c.setRequestMethod(method);
		return c;
	}

	/* @see unnamed.HttpConnector#openInputStream(java.lang.Object) */
	public DataInputStream openInputStream(Object c) throws IOException {
		return ((HttpConnection) c).openDataInputStream();
	}

	/* @see unnamed.HttpConnector#openOutputStream(java.lang.Object) */
	public DataOutputStream openOutputStream(Object c) throws IOException {
		return ((HttpConnection) c).openDataOutputStream();
	}

	/* @see unnamed.HttpConnector#setHeader(java.lang.Object, java.lang.String, java.lang.String) */
	public void setHeader(Object o, String key, String value) throws IOException {
		((HttpConnection) o).setRequestProperty(key, value);
	}

	/* @see unnamed.HttpConnector#getHeader(java.lang.Object, java.lang.String) */
	public String getHeader(Object o, String key) throws IOException {
		// Returns null when the header is absent; httpPoll then keeps its previous cookie.
		return ((HttpConnection) o).getHeaderField(key);
	}
}
