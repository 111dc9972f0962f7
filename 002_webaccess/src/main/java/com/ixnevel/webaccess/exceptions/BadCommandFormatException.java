/*
 * Checked exception for a badly formed command, carrying only a message.
 */
package com.ixnevel.webaccess.exceptions;

public class BadCommandFormatException extends WebAccessCustomException {

	private static final long serialVersionUID = -850549712563603644L;
	
	public BadCommandFormatException(String message) {
		super(message);
	}

}
