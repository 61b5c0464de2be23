/*
 * Stand-in for the phone's messaging (JSR 120): a message with an address, as SmsSender uses it.
 */
package javax.wireless.messaging;

public interface Message
{
	String getAddress();
}
