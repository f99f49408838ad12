package unnamed;

import java.io.IOException;

/**
 * Hook that maps one protocol message to another and may fail with IOException.
 */
public interface MessageTransformer {

	/**
	 * Transform message
	 * @param msg the message to transform
	 * @return the transformed message
	 */
	public ProtocolMessage transform(ProtocolMessage msg) throws IOException;
}
