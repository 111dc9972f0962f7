/*
 * Checked exception for a connection problem, carrying only a message.
 */
package com.ixnevel.webaccess.exceptions;

public class ConnectionException extends WebAccessCustomException {

	private static final long serialVersionUID = -728835663515060882L;

	public ConnectionException(String message) {
		super(message);
	}

}
