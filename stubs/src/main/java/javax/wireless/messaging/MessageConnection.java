/*
 * Stand-in for the phone's messaging (JSR 120): the connection that makes and sends messages.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
	String TEXT_MESSAGE = "text";

	Message newMessage(String type, String address);

	void send(Message message) throws IOException, InterruptedIOException;
}
