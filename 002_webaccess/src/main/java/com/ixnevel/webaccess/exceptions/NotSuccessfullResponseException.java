/*
 * Checked exception for a reply that reports an error, carrying a message.
 */
package com.ixnevel.webaccess.exceptions;

public class NotSuccessfullResponseException extends WebAccessCustomException {

	private static final long serialVersionUID = 2727362999202032042L;

	public NotSuccessfullResponseException(String message) {
		super(message);
	}

}
