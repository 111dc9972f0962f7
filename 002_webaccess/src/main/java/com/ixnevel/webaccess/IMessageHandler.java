package com.ixnevel.webaccess;

import com.ixnevel.webaccess.exceptions.WebAccessCustomException;
import com.ixnevel.webaccess.message.ResponseMessage;

/**
 * CommunicationLayer calls these while holding its own lock, usually from the listener thread.
 */
public interface IMessageHandler {
	
	/**Handle response message from device
	 * @param responseMessage Response message received from device
	 */
	void handle(ResponseMessage responseMessage);
	
	
	/**Handle device error event 
	 * @param error Error Occurred
	 */
	void handleError(WebAccessCustomException error);
	
	/**Connection error event
	 * @param connectionError Error occurred
	 */
	void handleConnectionError(WebAccessCustomException connectionError);
}
