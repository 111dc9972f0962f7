/*
 * Checked exception for an operation not allowed, carrying only a message.
 */
package com.ixnevel.webaccess.exceptions;

public class NotAllowedException extends WebAccessCustomException {

	private static final long serialVersionUID = 5086897862410160651L;

	public NotAllowedException(String message) {
		super(message);
	}

}
