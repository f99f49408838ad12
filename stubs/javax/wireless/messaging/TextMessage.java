/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of the same name, which no registry
 * serves and the emulator lacks: only the members this project calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	String getPayloadText();

	void setPayloadText(String data);
}
