/*
 * Queues outgoing device messages and sends them over a connected UDP socket one at a time. The
 * queue moves on only when a matching response arrives or retries run out. connect opens the
 * socket and starts a UDPServerThread, which passes complete replies to handleDeviceResponse and
 * timeouts to handleListenThreadException; both paths end by trying the next send. Non-single
 * messages use a handshake: the first send attempt only pauses the listener, and the thread's
 * threadStopped callback does the actual send and resumes listening.
 */
package com.ixnevel.webaccess;

import com.ixnevel.webaccess.common.Constants;
import com.ixnevel.webaccess.exceptions.ConnectionException;
import com.ixnevel.webaccess.exceptions.CouldNotListenException;
import com.ixnevel.webaccess.exceptions.CouldNotOpenConnectionException;
import com.ixnevel.webaccess.exceptions.CouldNotSendCommandException;
import com.ixnevel.webaccess.exceptions.NoResponseException;
import com.ixnevel.webaccess.exceptions.NotAllowedException;
import com.ixnevel.webaccess.exceptions.UnknownErrorException;
import com.ixnevel.webaccess.exceptions.WebAccessCustomException;
import com.ixnevel.webaccess.message.IMessage;
import com.ixnevel.webaccess.message.PacketMessage;
import com.ixnevel.webaccess.message.ResponseMessage;
import com.ixnevel.webaccess.message.SingleMessage;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.nio.channels.IllegalBlockingModeException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CommunicationLayer {

	//connection
	private volatile InetAddress address;
	private volatile int port;
	private volatile IMessageHandler messageHandler;
	private volatile DatagramSocket socket;
	private volatile boolean isConnected = false;
	private volatile UDPServerThread thread;
	
	//queue
	private volatile ConcurrentLinkedQueue<IMessage> messagesQueue;
	/**
	 * The queue head that has been sent and awaits its reply. It stays in messagesQueue until
	 * removeCurrentMessage runs, and while it is set no other message is sent.
	 */
	private volatile IMessage currentMessage;

	/** Constructor. Defines connection parameters
	 * @param address Device address
	 * @param port Device port
	 * @param messageHandler Receiver of responses and errors
	 */
	public CommunicationLayer(InetAddress address, int port, IMessageHandler messageHandler){
		this.address = address;
		this.port = port;
		this.messageHandler = messageHandler;
		messagesQueue = new ConcurrentLinkedQueue<IMessage>();
		currentMessage =null;
	}

	/** Indicates that connection established or not
	 * @return true if the socket is connected
	 */
	public synchronized boolean isConnected(){
		return isConnected;
	}

	/** Handle device response
	 * @param response Response from the device
	 */
	public synchronized void handleDeviceResponse(String response) {
		ResponseMessage responseMessage = new ResponseMessage(response);
		
System.out.println("message = " + response);
System.out.println("responseMessage = " + responseMessage.getRequestText());
	if (currentMessage != null){
		System.out.println("currentMessage = " + currentMessage.getText());
		
		// A reply belongs to the in-flight message when its request text occurs inside the message
		// text. A PacketMessage also needs its full text followed by " OK\r\n" in the reply: for
		// example, "02@LOAD x,3" is finished only by a reply containing "02@LOAD x,3 OK\r\n".
		// Until then it stays current.
		if (currentMessage.getText().indexOf(responseMessage.getRequestText())>=0){
			if (currentMessage instanceof PacketMessage){
				if (responseMessage.getResponseText().contains(currentMessage.getText() + " OK\r\n")){
					removeCurrentMessage(); 
				}
			}else{
				removeCurrentMessage(); 
			}
		}
	}
		// Every reply reaches the handler, whether matched or not. resendMessages then sends the
		// next head only if the marker was cleared above.
		messageHandler.handle(responseMessage);		
		resendMessages();
	}

	/** Try to send all pending messages  
	 */
	private synchronized void resendMessages(){
		try {		
			 sendMessages(false);	
			
		} catch (WebAccessCustomException e) {
			 handleListenThreadException(e);
		}
	}

	/** Try to send current message again
	 */
	private synchronized void resendCurrentMessage(){
		try {
			 sendMessages(true);			 

		} catch (WebAccessCustomException e) {
			 handleListenThreadException(e);
		}
	}

	/** Get pending messages count 
	 * @return Number of messages are waiting for sending:
	 */
	public synchronized int getAllPendingMessageCount(){
		return messagesQueue.size();
	}

	
	/** Clearing message queue  
	 * 
	 */
	public synchronized void clearMessagesQueue(){
		System.out.println("Clearing messages queue");
		messagesQueue.clear();
		currentMessage = null;
		if (thread!= null){
			thread.clearResponse();
		}
	}
	
	/** Clearing message queue for KnetID 
	 * 
	 */
	public synchronized void clearMessagesQueueForKnetID(String knetID){
		System.out.println("Clearing messages queue for Knet " + knetID);
		Iterator<IMessage> it = messagesQueue.iterator();
		while(it.hasNext()){
		    IMessage msg = it.next();
		    // Messages are grouped by the text before "@", so "02@RGB? 1" is removed when knetID
		    // is "02".
		    if (msg.getText().startsWith(knetID + "@")){
		    	it.remove();
		    	System.out.println("Removing " + msg.getText());
		    	
		    }
		    
		}
		// getCurrentMessage returns null when a message was already current, so this assignment
		// clears the marker in that case. Otherwise it marks the surviving head as current.
		currentMessage = getCurrentMessage();
		System.out.println("current = " + currentMessage);
		if (thread!= null){
			thread.clearResponse();
		}
	}
	
	
	
	/** Handle error 
	 * @param exception
	 */
	public synchronized void handleListenThreadException(WebAccessCustomException exception){
		if (exception instanceof NoResponseException){			
			// A timeout resends the same message while its sent count is below
			// Constants.MAX_SENT_ATTEMPTS_COUNT; after that the message is abandoned below.
			if ((currentMessage != null) && (currentMessage.getSentCount() < Constants.MAX_SENT_ATTEMPTS_COUNT)){
				resendCurrentMessage();
			}else if (currentMessage != null){
				System.out.println("Not processed message: " + currentMessage.getText());
				
				// Routing by text: "02@RGB? 1" has its "@" before the end and goes to handleError.
				// "02@" ends in "@" and is only logged. For "" indexOf gives -1, which equals
				// length-1, so it becomes a connection error.
				if (currentMessage.getText().indexOf("@") != currentMessage.getText().length()-1){
					messageHandler.handleError(exception);
				} else if(currentMessage.getText().equals("")) {
					messageHandler.handleConnectionError(new ConnectionException("Device not responding"));
				} else {
					System.out.println("Error handling skkipped. Message text: " + currentMessage.getText());
				}
				try 
				{
					// A text without "@" makes substring(0, -1) throw, and the catch skips the
					// per-ID clearing. Otherwise every queued message for that ID is dropped,
					// including the current one.
					String knetID = currentMessage.getText().substring(0,currentMessage.getText().indexOf("@"));					
					System.out.println("KnetID= "+ knetID);
					clearMessagesQueueForKnetID(knetID);
				}catch(Exception e){
					System.out.println("In the catch , KnetID= ");
				}
				
				removeCurrentMessage();
				resendMessages();
			}else{	
				System.out.println("currentMessage = null (?), messagesQueue.size() = " + messagesQueue.size());
			}
		}else{
			// Other errors leave the queue and the current message untouched.
			messageHandler.handleError(exception);
		}
	}

	/** Open socket
	 * @throws WebAccessCustomException
	 */
	public synchronized void connectSocket() throws WebAccessCustomException {
		try {
			System.out.println("Creating socket");
			// Passing null creates an unbound socket. The timeout makes the listener's receive
			// throw SocketTimeoutException, which drives the retry logic.
			socket = new DatagramSocket(null);
			socket.setSoTimeout(Constants.LISTEN_TIMEOUT);
			
			// The connect failure is returned from the privileged action as a value, rethrown here
			// and wrapped in CouldNotListenException; isConnected then stays false.
			Object error = AccessController.doPrivileged
			   (new PrivilegedAction() {
			      public Object run() {
			        try{
			        	socket.connect(address, port);
			        }catch(Exception e){
			        	System.out.println("Error in socket connection: " + e);
			        	return e;
			        }
			        return null; // no error
			      }
			   });
			if (error != null) {
				throw (Exception) error;
			}
			
			
			
			System.out.println("Socket connected");
			isConnected = true;
		} catch(Exception e) {
			throw new CouldNotListenException(e.toString());
		}
	}
	
	/** Connect to the device. Create sockets  
	 * @throws WebAccessCustomException
	 */
	public synchronized void connect() throws WebAccessCustomException {
		connectSocket();	
		createThread();
	}

	/** Create new thread for listening 
	 * @throws WebAccessCustomException
	 */
	public synchronized void createThread() throws WebAccessCustomException{
		System.out.println("Creating thread");
		Method stopListenHandler = null;
		try {
		 // threadStopped is public, so getMethod finds it. If the lookup failed, the handler would
		 // be null and the thread would never call back after stopListening.
		 stopListenHandler = getClass().getMethod("threadStopped");	
		}catch (Exception e){
			System.out.println("Internal error!!!");
		}
			
			thread = new UDPServerThread(this, socket, stopListenHandler);
			// A new thread starts out paused. Marking it as listening before start keeps it from
			// calling threadStopped straight away.
			thread.startListening();
			thread.start();
			System.out.println("Thread started");
	}

	/** Get messages in queue  
	 * @return List of waiting messages
	 */
	public synchronized List<IMessage> getAllMessages(){
		// Returns a copy, so callers can iterate it while the queue changes.
		List<IMessage> messages = new ArrayList<IMessage>();
		messages.addAll(messagesQueue);
		return messages;
	}

	/** Add message to queue and try to send 
	 * @param message Message to send
	 * @param waitForResponse Not used
	 * @throws WebAccessCustomException
	 */
	public synchronized void send(IMessage message, boolean waitForResponse) throws WebAccessCustomException{
		
			messagesQueue.add(message);				
			resendMessages();
		
	}

	/** Get queue head message if no message is current yet  
	 * @return Message to send, or null if a message is already current
	 */
	private synchronized IMessage getCurrentMessage(){
		// Peeks rather than polls, so the message stays queued. Returning null while a message is
		// current is what keeps sendMessages(false) from sending a second one.
		if ((currentMessage == null) && (messagesQueue.size() > 0)){
			currentMessage = messagesQueue.peek();
			return currentMessage;
		}
		return null;
	}


	
	/** Remove current message from queue  
	 */
	private synchronized void removeCurrentMessage(){
		if (currentMessage != null){
			System.out.println("removing current message = " +currentMessage.getText());
			messagesQueue.remove(currentMessage);
			currentMessage = null;
		}
	}
	
	/** Send current message  
	 * @throws WebAccessCustomException
	 */
	private synchronized void sendMessages(boolean resend) throws WebAccessCustomException {
		try
		{
			
		IMessage currentMessage = null;
		if (resend){
			currentMessage = this.currentMessage;
		}	else{		
			currentMessage = getCurrentMessage();
		}
		if (currentMessage != null){	
			// A SingleMessage is sent at once. For other messages, a call made while the thread is
			// listening only pauses it. The thread then calls threadStopped, which comes back here
			// with resend=true to send. The finally resumes listening even if send throws.
			if (currentMessage instanceof SingleMessage){
				currentMessage.send(socket);
			}else{
				
				if (thread.isStopListening()){
					try {
						currentMessage.send(socket);
					} finally {
						thread.startListening();
					}
				}else{					
					thread.stopListening();
				}
			}
		}
		
		
		System.out.println("Message queue (" + messagesQueue.size() + "):");
		Object[] messages = messagesQueue.toArray();
		for(int a = 0; a < messages.length; a++)
		{
			IMessage msg = (IMessage)messages[a];
		    System.out.print(msg.getText() + "|");
		}
		System.out.println("");
		
		
		}catch(PortUnreachableException e){			
            // PortUnreachableException extends SocketException, which extends IOException, so the
            // catches must stay in this order. Anything else becomes UnknownErrorException.
            throw new CouldNotSendCommandException("Could not send data. Exception : " + e);
		}catch(SocketException e){			
            throw new CouldNotOpenConnectionException("Could not open socket. Exception: " + e);
		}catch(IOException e){			
            throw new CouldNotSendCommandException("Could not send data. Exception : " + e);
		}catch(SecurityException e){			
            throw new NotAllowedException("Sending not allowed by JVM security manager. Exception : " + e);
		}catch(IllegalBlockingModeException e){			
            throw new CouldNotSendCommandException("Could not send data. Exception : " + e);
		}catch(Exception e){
            throw new UnknownErrorException("Unknown error on sending data. Exception : " + e);
		}
	}
	
	/** This method calls in UDPServerThread if thread was stopped.  
	 */
	public void threadStopped(){
		// Called by reflection on the listener thread once it has paused, completing the send
		// handshake begun in sendMessages.
		resendCurrentMessage();
	}
}
