/*
 * Sends a command text, then a data payload, over a connected UDP socket, waiting for a reply
 * after each datagram. send transmits the framed text, then splitDataToPackets cuts data into
 * numbered chunks built by getPacket, and each chunk is sent and confirmed in turn by
 * listenForResponse. A timeout becomes NoResponseException, and a reply that ResponseMessage
 * judges unsuccessful becomes NotSuccessfullResponseException; either one stops the rest of the
 * sequence.
 */
package com.ixnevel.webaccess.message;

import com.ixnevel.webaccess.common.Constants;
import com.ixnevel.webaccess.exceptions.NoResponseException;
import com.ixnevel.webaccess.exceptions.NotSuccessfullResponseException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.ArrayList;
import java.util.List;

public class PacketMessage implements IMessage {
	private int sentCount;
	private String text;
	protected String data;

	public PacketMessage(String text, String data) {
		sentCount = 0;
		this.text = text;
		this.data = data;
	}

	public int getSentCount() {
		return sentCount;
	}

	public String getText() {
		return text;
	}
	
	public String getData() {
		return data;
	}

	public void send(final DatagramSocket datagramSocket) throws PortUnreachableException, IOException, SecurityException,
			IllegalBlockingModeException, NoResponseException, NotSuccessfullResponseException {
		// Incremented before sending, so an attempt that throws still counts.
		sentCount++;
		// The destination comes from the socket's connection, so the socket must be connected
		// before send is called.
		InetAddress inetAddress = datagramSocket.getInetAddress();
		int port = datagramSocket.getPort();

		byte[] bytesToSend = (Constants.MESSAGE_PREFIX + getText() + Constants.MESSAGE_SUFFIX).getBytes();
		DatagramPacket datagram = new DatagramPacket(bytesToSend, bytesToSend.length, inetAddress, port);
		datagramSocket.send(datagram);
		listenForResponse(datagramSocket);

		List<DatagramPacket> packets = splitDataToPackets(inetAddress, port);

		for (DatagramPacket packet : packets) {			
			datagramSocket.send(packet);
			listenForResponse(datagramSocket);
		}
	}

	private void listenForResponse(final DatagramSocket datagramSocket) throws PortUnreachableException, IOException,
			SecurityException, IllegalBlockingModeException, NoResponseException, NotSuccessfullResponseException {
		byte[] receiveData = new byte[2048];
		String response = "";
		
		DatagramPacket recvPacket = new DatagramPacket(receiveData,	receiveData.length);
		try {
			// Appends each received datagram until the text holds a carriage return; a socket
			// timeout, if one is set, ends the wait with SocketTimeoutException.
			while (response.indexOf(Constants.MESSAGE_SUFFIX) < 0) {
				datagramSocket.receive(recvPacket);
				// Only the received length is decoded, because the reused buffer may still hold
				// older bytes.
				response += new String(receiveData, 0, recvPacket.getLength());
			} 
			
			ResponseMessage responseMessage = new ResponseMessage(response);
			System.out.println("PacketMessage response: " + responseMessage.getText());
	
			if(!responseMessage.isSuccessfull()) {
				throw new NotSuccessfullResponseException("K-Net return error: " + responseMessage.getErrorCode());  
			}
		} catch (SocketTimeoutException e) {
			throw new NoResponseException("Socket timeout reached");
		}
	}

	private List<DatagramPacket> splitDataToPackets(InetAddress inetAddress, int port) {
		byte[] bytesData = data.getBytes();
		int itemsCount = bytesData.length;
		// Ceiling division: 120 bytes gives 2 full packets of 54 plus a remainder of 12, so 3
		// packets; empty data gives none.
		int packetsCount = itemsCount / Constants.PACKET_SIZE;
		int remainder = itemsCount % Constants.PACKET_SIZE;
		
		if (remainder != 0) {
			packetsCount++;
		}

		List<DatagramPacket> result = new ArrayList<DatagramPacket>(packetsCount);
		for (int i = 0; i < packetsCount; i++) {
			int packetNumber = i + 1;
			// Packet numbers start at 1, and chunk i begins at byte i times 54.
			byte[] packet = getPacket(packetNumber, bytesData, i	* Constants.PACKET_SIZE, Constants.PACKET_SIZE);
			DatagramPacket datagramPacket = new DatagramPacket(packet,	packet.length, inetAddress, port);
			result.add(datagramPacket);
		}

		return result;
	}

	private byte[] getPacket(int packetNumber, byte[] data, int startIndex,	int length) {
		
		// The last chunk is shortened: with 120 bytes, the third starts at 108 and takes 12.
		if (startIndex + length > data.length) {
			length = data.length - startIndex;
		}
		
		// Layout: 2 bytes packet number, 2 bytes payload length + 2, payload, 2 bytes checksum
		byte[] result = new byte[length + 6];
		int checksum = 0;

		result[0] = (byte) (packetNumber / 256);
		result[1] = (byte) (packetNumber % 256);
		// The length field counts the payload plus the two checksum bytes, high byte first.
		result[2] = (byte) ((length + 2) / 256);
		result[3] = (byte) ((length + 2) % 256);
		int pointer = 4;
		for (int i = startIndex; i < startIndex + length; i++) {
			result[pointer] = data[i];
			// Sums signed bytes, so values above 127 subtract; only the low 16 bits of the sum are
			// written, high byte first.
			checksum += data[i];
			pointer++;
		}
		
		pointer = result.length - 2;
		result[pointer] = (byte) (checksum >> 8);
		pointer++;
		result[pointer] = (byte) (checksum & 0xFF);

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PacketMessage) {
			// Compares only the hash codes of the texts; data and sentCount play no part.
			int current = this.getText().hashCode();
			int other = ((PacketMessage) obj).getText().hashCode();
			return current == other;
		}
		return false;
	}
}
