/*
 * Contract for a command sent over a connected DatagramSocket; both implementations take the
 * target from the socket's connected address and port and count each send call for getSentCount.
 */
package com.ixnevel.webaccess.message;

import com.ixnevel.webaccess.exceptions.NoResponseException;
import com.ixnevel.webaccess.exceptions.NotSuccessfullResponseException;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.PortUnreachableException;
import java.nio.channels.IllegalBlockingModeException;

public interface IMessage {
	int getSentCount();
	public String getText();
	void send(final DatagramSocket datagramSocket) throws PortUnreachableException, IOException, SecurityException,
			IllegalBlockingModeException, NoResponseException, NotSuccessfullResponseException;
	public boolean equals(Object obj);
}
