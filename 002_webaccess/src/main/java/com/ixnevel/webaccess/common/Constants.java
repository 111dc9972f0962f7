/*
 * Framing strings and limits for the datagram command protocol; commands go out as '#', the text,
 * then a carriage return.
 */
package com.ixnevel.webaccess.common;

public class Constants {
	public static final String MESSAGE_PREFIX = "#";
	public static final String MESSAGE_SUFFIX = "\r";
	public static final String MESSAGE_RESPONSE_PREFIX = "~";
	public static final String MESSAGE_RESPONSE_SUFFIX = "\r\n";
	public static final String MESSAGE_GET_PREFIX = "GET";
	public static final String MESSAGE_OK_SUFFIX = " OK\r\n";
	
	/**
	 * Milliseconds that the socket waits for a reply.
	 */
	public static final int LISTEN_TIMEOUT = 5000;
	public static final int MAX_SENT_ATTEMPTS_COUNT = 2;
	/**
	 * Payload bytes per data packet; each packet adds six bytes of framing.
	 */
	public static final int PACKET_SIZE = 54;
}
