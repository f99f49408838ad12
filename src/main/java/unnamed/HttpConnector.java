/*
 * Abstracts an HTTP client. open returns an opaque connection object for a URL and method, and
 * every other call takes that object to set or read headers, read the status and length, open
 * streams, or close it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface HttpConnector {
	void close(Object connection);
	int getResponseCode(Object connection) throws IOException;
	String getResponseMessage(Object connection) throws IOException;
	Object open(String url, String method) throws IOException;
	DataInputStream openInputStream(Object connection) throws IOException;
	DataOutputStream openOutputStream(Object connection) throws IOException;
	void setHeader(Object connection, String name, String value) throws IOException;
	String getHeader(Object connection, String name) throws IOException;
	long getLength(Object connection) throws IOException;
}
