/*
 * Stand-in for the phone's messaging (JSR 120): a message that carries text.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
	String getPayloadText();

	void setPayloadText(String text);
}
