/*
 * Wraps a reply text and pulls parts out by searching for markers: the device id between the first
 * '~' and the next '@', and the request and response after the last '@'. A reply containing ERR
 * counts as unsuccessful unless LOGIN ERR 004 or ALERT also appears past index 0.
 */
package com.ixnevel.webaccess.message;

import com.ixnevel.webaccess.common.Constants;

public class ResponseMessage {
	protected String text;

	public ResponseMessage(String text) {
		this.text = text;	
	}

	public String getDeviceId() {
		String result = null;
		int start = this.text.indexOf(Constants.MESSAGE_RESPONSE_PREFIX) + 1;
		int end = this.text.indexOf("@",start);
		if(start > 0 && end > 0) { 
			result = text.substring(start, end);
		}

		return result;
	}

	public String getErrorCode() {
		String result = null;
		if(text.indexOf("ERR") >= 0) {
			// Returns everything from the first ERR to the end, including any trailing line break.
			result = text.substring(text.indexOf("ERR"));
		}

		return result;
	}

	public boolean isSuccessfull() {
		boolean result = false;

		if(this.text != null) {
			if(this.text.indexOf("ERR") < 0) {
				result = true;
			}
			if(this.text.indexOf("LOGIN ERR 004") > 0) {
				result = true;
			}
			if(this.text.indexOf("ALERT") > 0) {
				result = true;
			}
		}

		return result;
	}

	public String getRequestText() {
		String result = "";
		int start = text.lastIndexOf("@") + 1;
		int end = text.indexOf(" ", start);
		// start is never below 0 here; with no space after the last '@', end is -1 and the empty
		// string is returned.
		if (start >= 0 && end >= 0) {
			result = text.substring(start, end);
		}
		return result;
	}

	public String getResponseText() {
		int start = text.lastIndexOf("@") + 1;
		return text.substring(start);
	}

	public String getText() {
		return this.text;
	}
}
