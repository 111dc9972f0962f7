/*
 * Checked exception for a missing reply, carrying only a message.
 */
package com.ixnevel.webaccess.exceptions;

public class NoResponseException extends WebAccessCustomException {

	private static final long serialVersionUID = 3426616031883757016L;

	public NoResponseException(String message) {
		super(message);
	}

}
