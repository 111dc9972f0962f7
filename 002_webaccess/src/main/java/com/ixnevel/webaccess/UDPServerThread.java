/*
 * Background loop that receives UDP datagrams for a CommunicationLayer, joins them until a reply
 * looks complete and passes each complete reply to handleDeviceResponse. Listening can be paused;
 * while paused, the loop calls the stop handler on the layer once, which is how a paused send
 * continues. Receive timeouts and other failures go to handleListenThreadException, but only while
 * messages are pending.
 */
package com.ixnevel.webaccess;

import com.ixnevel.webaccess.exceptions.CouldNotListenException;
import com.ixnevel.webaccess.exceptions.NoResponseException;
import com.ixnevel.webaccess.exceptions.UnknownErrorException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

public class UDPServerThread extends Thread {

	private DatagramSocket socket;
	public volatile boolean isStopListening = true;
	/**
	 * Holds partial reply text across datagrams until isLastResponseMessage accepts it.
	 */
	private volatile String resp = "";
	private volatile Method stopHandler;
	private volatile CommunicationLayer communicationLayer;
	/**
	 * Makes the stop handler run only once for each stopListening call; stopListening resets it.
	 */
	private volatile boolean handlerInvoked;
	
	
	public UDPServerThread(CommunicationLayer communicationLayer, DatagramSocket socket, Method stopHandler) throws CouldNotListenException {	
		
		this.communicationLayer = communicationLayer;
		this.socket = socket;	
		this.stopHandler = stopHandler;
		handlerInvoked =false;
	}
	
	public synchronized boolean isStopListening(){
		return isStopListening;
	}
	
	public synchronized void stopListening(){
		isStopListening = true;
		handlerInvoked = false;
	}
	
	public synchronized void startListening(){
		isStopListening = false;
	}
	
	public synchronized void clearResponse(){
		resp = "";
	}
	
	@Override
	public void run()  {
		
		while (true) {
			if (isStopListening){
				try{
					if ((!handlerInvoked) && (stopHandler !=null)){
						 // The handler runs on this thread, so any send it makes happens here.
						 stopHandler.invoke(communicationLayer);
						 handlerInvoked = true;
					}
				}catch (Exception e){
					System.out.println("Internal Error!!! " + e);
				}
			} else {
				if (!checkSocket())	continue;
				byte[] receiveData = new byte[2048];
				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
				
				try {
					socket.receive(receivePacket);
					String responseString = "";
					ByteArrayInputStream bais = null;
					InputStreamReader in = null;
					try {
						bais = new ByteArrayInputStream(receivePacket.getData(), 0, receivePacket.getLength());
						in = new InputStreamReader(bais, "UTF-8");
						// UTF-8 multi-byte characters decode to fewer chars than bytes, leaving
						// unused NUL slots in cbuf. The replaceAll strips those along with any
						// NULs in the data.
						char[] cbuf = new char[receivePacket.getLength()];
						in.read(cbuf);
						responseString = String.valueOf(cbuf).replaceAll(String.valueOf((char)0x00),"");
					} finally {
						if (bais != null) 
							bais.close();
						if (in != null) 
							in.close();
					}
					resp += responseString;
					// Replies are joined across datagrams: "OK" followed by "\r\n" in a second
					// datagram is delivered once as "OK\r\n".
					if (isLastResponseMessage(resp)){
						String response = resp;
						resp = "";
						communicationLayer.handleDeviceResponse(response);
					} 
				} catch (SocketTimeoutException e) {		
					// Timeouts with an empty queue are idle time and are ignored.
					if (communicationLayer.getAllPendingMessageCount() > 0){
						communicationLayer.handleListenThreadException(new NoResponseException("Failed to receive response"));
					}
				} catch (Exception e) {
					if (communicationLayer.getAllPendingMessageCount() > 0){
						communicationLayer.handleListenThreadException(new UnknownErrorException("Failed to receive response. Exception: " + e));
					}
				}
			} 	
		}
	}

	
	private boolean isLastResponseMessage(String resString){
		if (resString.length() >= 2){
			String ending = resString.substring(resString.length()-2, resString.length());
			String ending2 = "";
			if (resString.length() >= 5){
				ending2 = resString.substring(resString.length()-5, resString.length());
			}
			// Replies containing "GET" can span several lines and end only at " OK\r\n"; other
			// replies end at "\r\n". For example, "GET x\r\n" keeps waiting, while "GET x\r\nv
			// OK\r\n" completes.
			if (resString.contains("GET")){
				if (" OK\r\n".equals(ending2)){
					return true;
				}
			}else{
				if ("\r\n".equals(ending)){
					return true;
				}	
			}
		}
		return false;
	}

	private boolean checkSocket() {
		if ((socket == null) || (socket.isClosed())) {
			return false;
		} 
		return true;
	}
}
