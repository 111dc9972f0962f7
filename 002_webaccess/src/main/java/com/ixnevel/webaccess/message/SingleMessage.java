/*
 * Sends one command as a single datagram, framed as '#', the text and a carriage return, to the
 * socket's connected address and port, without waiting for any reply. Each send call increments
 * the count that getSentCount returns, and two messages are equal when their texts have the same
 * hash code.
 */
package com.ixnevel.webaccess.message;

import com.ixnevel.webaccess.common.Constants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.nio.channels.IllegalBlockingModeException;

public class SingleMessage implements IMessage {
	private int sentCount;
	private String text;

	public SingleMessage(String text) {
		this.sentCount = 0;
		this.text = text;
	}

	public int getSentCount() {
		return this.sentCount;
	}

	public String getText() {
		return this.text;
	}

	public void send(final DatagramSocket datagramSocket) throws PortUnreachableException, IOException, SecurityException,
			IllegalBlockingModeException {
		this.sentCount++;
		String message = Constants.MESSAGE_PREFIX + getText() + Constants.MESSAGE_SUFFIX;
		// getBytes uses the platform default charset.
		byte[] bytesToSend = message.getBytes();
		InetAddress inetAddress = datagramSocket.getInetAddress();
		int port = datagramSocket.getPort();

		DatagramPacket datagram = new DatagramPacket(bytesToSend, bytesToSend.length, inetAddress, port);
		datagramSocket.send(datagram);
		// Logs the framed text to standard output only after the send has returned without
		// throwing.
		System.out.println("Simple message sent: " + message);
	}

	public boolean equals(Object obj) {
		if (obj instanceof SingleMessage) {
			SingleMessage another = (SingleMessage) obj;
			int current = getText().hashCode();
			int other = another.getText().hashCode();
			return current == other;
		}
		return false;
	}
}
