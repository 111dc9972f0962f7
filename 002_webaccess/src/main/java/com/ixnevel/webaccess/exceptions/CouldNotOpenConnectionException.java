/*
 * Checked exception for a connection that could not open, holding a message.
 */
package com.ixnevel.webaccess.exceptions;

public class CouldNotOpenConnectionException extends WebAccessCustomException {

	private static final long serialVersionUID = -1527378475207869135L;

	public CouldNotOpenConnectionException(String message) {
		super(message);
	}

}
