/*
 * Checked exception for a command that could not be sent, holding a message.
 */
package com.ixnevel.webaccess.exceptions;

public class CouldNotSendCommandException extends WebAccessCustomException {


	private static final long serialVersionUID = 1165211911149398243L;

	public CouldNotSendCommandException(String message) {
		super(message);
	}

}
