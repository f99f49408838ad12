package unnamed;

import java.io.IOException;

public interface Connection {

	public void connect(FenlenixConnection srContext) throws ProtocolException;

	public void setSecure(boolean secure);

	public void send(boolean useTemp) throws ProtocolException, IOException;

	public void close();

	public boolean isOpen();

}
