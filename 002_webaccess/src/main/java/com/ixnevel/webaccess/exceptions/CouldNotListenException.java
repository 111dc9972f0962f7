/*
 * Checked exception for a failure to listen, carrying only a message.
 */
package com.ixnevel.webaccess.exceptions;

public class CouldNotListenException extends WebAccessCustomException {

	private static final long serialVersionUID = 4375499643003556036L;

	public CouldNotListenException(String message) {
		super(message);
	}

}
