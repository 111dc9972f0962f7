/*
 * Checked exception for an error of unknown cause, carrying a message.
 */
package com.ixnevel.webaccess.exceptions;

public class UnknownErrorException extends WebAccessCustomException {

	private static final long serialVersionUID = 4558263453287077044L;

	public UnknownErrorException(String message) {
		super(message);
	}

}
