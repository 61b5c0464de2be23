/*
 * Sends one SMS text message: the constructor opens a MessageConnection to the target address, and
 * send builds the message, adds the optional port to its address, sends it and closes the channel.
 * Because send closes the channel in every case, the next message needs a new SmsSender.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
{
	MessageConnection smsChannel;
	String targetAddress;
	String message = "";
	int targetPort;

	public SmsSender(String targetAddress, String message) throws SecurityException, IOException
	{
		// A port of -1 means the message address carries no port.
		this(targetAddress, message, -1);
	}

	public SmsSender(String targetAddress, String message, int targetPort) throws SecurityException, IOException
	{
		this.targetAddress = targetAddress;
		this.targetPort = targetPort;
		this.message = message;
		try
		{
			// An IOException here is printed, then reaches the caller: there is no channel to send on.
			smsChannel = (MessageConnection)Connector.open("sms://" + targetAddress);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	public final void send() throws SecurityException, InterruptedIOException, IOException
	{
		String pushAddr = "sms://" + targetAddress;
		if (targetPort != -1)
		{
			pushAddr = pushAddr + ":" + targetPort;
		}

		TextMessage txtMsg = (TextMessage)smsChannel.newMessage(MessageConnection.TEXT_MESSAGE, pushAddr);
		txtMsg.setPayloadText(message);
		try
		{
			smsChannel.send(txtMsg);
		}
		finally
		{
			// A close error is only printed, so an exception thrown by send itself still reaches
			// the caller.
			try
			{
				smsChannel.close();
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}
}
