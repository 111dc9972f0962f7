/*
 * Checked base exception holding just a message; the exception classes above extend it.
 */
package com.ixnevel.webaccess.exceptions;

public class WebAccessCustomException extends Exception {

	private static final long serialVersionUID = -3571833962164102941L;

	public WebAccessCustomException(String message) {
		super(message);
	}

}
