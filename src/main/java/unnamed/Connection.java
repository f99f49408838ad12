/*
 * Declares a connection contract: connect through a FenlenixConnection, set secure mode, send,
 * close and report whether open.
 */
package unnamed;

import java.io.IOException;

public interface Connection {

	public void connect(FenlenixConnection connection) throws ProtocolException;

	public void setSecure(boolean secure);

	public void send(boolean background) throws ProtocolException, IOException;

	public void close();

	public boolean isOpen();

}
