/*
 * Stand-in for the phone's SMS, a device: the connection MicroEmulator opens for "sms://NUMBER".
 * Sending prints one line with the address and the text on standard output; it charges nothing and
 * tells nobody else.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation
{
	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
	{
		address = name;
		return this;
	}

	public Message newMessage(String type, final String to)
	{
		if (!TEXT_MESSAGE.equals(type))
		{
			throw new IllegalArgumentException("message type " + type);
		}
		return new TextMessage()
		{
			private String text;

			public String getAddress()
			{
				return to;
			}

			public String getPayloadText()
			{
				return text;
			}

			public void setPayloadText(String text)
			{
				this.text = text;
			}
		};
	}

	public void send(Message message) throws IOException
	{
		if (address == null)
		{
			throw new IOException("connection closed");
		}
		System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
	}

	public void close()
	{
		address = null;
	}
}
