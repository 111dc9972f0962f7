/*
 * Applet that lets script in the hosting page drive a device. Page calls such as init(host, port),
 * sendMessage and addHandler reach a CommunicationLayer, and replies and errors return through
 * IMessageHandler as JavaScript calls. Successful replies go to the page's handleResponse function
 * and to any handler names registered for a command text found in the reply. Values are escaped
 * into call strings that the page's executeCommand runs. getFile and getNewIP let the page fetch a
 * file from the device host over HTTP and resolve host names, answering through named success and
 * error callbacks.
 */
package com.ixnevel.webaccess;

import com.ixnevel.webaccess.exceptions.NotSuccessfullResponseException;
import com.ixnevel.webaccess.exceptions.WebAccessCustomException;
import com.ixnevel.webaccess.message.IMessage;
import com.ixnevel.webaccess.message.PacketMessage;
import com.ixnevel.webaccess.message.ResponseMessage;
import com.ixnevel.webaccess.message.SingleMessage;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class Controller extends JApplet implements IMessageHandler {
	private static final long serialVersionUID = -4914348109200882138L;
	private CommunicationLayer communicationLayer;
	private JSObject jsObject;
	/**
	 * Maps a command text to the page functions called when a reply contains it. The lists are
	 * copy-on-write, so handle can iterate them while addHandler appends.
	 */
	private Map<String, List<String>> handlersMap = new ConcurrentHashMap<String, List<String>>();
	private Method responseHandler;
	/**
	 * Replaced by init(hostName, portNumber); getFile builds its URLs from this value.
	 */
	private String host = "127.0.0.1";
	private String appletVersion = "1.0.24";
	private volatile String currentFileName = null;

	/* (non-Javadoc)
	 * @see java.applet.Applet#init()
	 */
	@Override
	public void init()
	{
		try {
				System.out.println("Version 1.9");
				System.out.println("Initializing applet");
				super.init();
				
				// invokeAndWait blocks until the empty task has run on the event dispatch thread.
				EventQueue.invokeAndWait(new Runnable() {
		            public void run() {					                 
		            }
		        });
				
				System.out.println("Applet initialized");
				initJS();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	public void initJS()
	{
		  try {
				System.out.println("Initializing JS");
				jsObject = JSObject.getWindow(this);
				System.out.println("JS initialized ");
				// Tells the page the applet is ready and passes appletVersion. If getWindow fails,
				// the error is swallowed and jsObject stays null, so every later JavaScript call
				// is skipped.
				executeJSFunction("parent.appletFrame.appletInitializedHandler", appletVersion);
				
			} catch (Exception e) {
			}
	}
	
	public void getNewIP(String url, String okHandler, String errorHandler)
	{		
	  try {
          String ip = InetAddress.getByName(url).getHostAddress();
          System.out.println("IP is: " + ip);
          executeJSFunction(okHandler, ip);
		} catch (Exception e) {
			System.out.println("ERROR: Could not get IP. Exception: " + e.getMessage());
			executeJSFunction(errorHandler, e.getMessage());
		}
	}
	
	public void getFile(String url, String okHandler, String errorHandler)
	{	
		
		 System.out.println("Getting file via HTTP");
		 try {		 
			// Kept in a field because the privileged action below reads it.
			currentFileName = url;
			Object result = AccessController.doPrivileged
				    (new PrivilegedAction() {
				      public Object run() {
				    	  String result = null;						 
						  try {	 
							URL address = new URL("http://" + host + "/" + currentFileName);	
							// The file must stay inside the web server's root folder.
							if (new URI("http", host, "/" + currentFileName, null).normalize().getPath().startsWith("/../")) {
								throw new Exception("File outside the web root: " + currentFileName);
							}
							URLConnection httpConn = address.openConnection();
							System.out.println("HTTP connection opened");	         
							
							httpConn.setUseCaches(false);
							BufferedReader in = new BufferedReader(	new InputStreamReader(httpConn.getInputStream()));
							String line;		
							StringBuffer res = new StringBuffer();
							while ((line = in.readLine()) != null) {	  		      		
								// Lines are rejoined with CRLF. Any failure is logged and yields
								// null, which is reported through errorHandler below.
								res.append(line + "\r\n");
							}
							in.close();
							result = res.toString();
							System.out.println("File content: " + result);
						} catch (Exception e) {
							System.out.println("Error while getting file: " + e);
						}		 
				      
				        return result;
				      }
				    });
			
			
							
			if (result==null){
				throw new Exception("Error while getting file");
			}
			
			 // The "GET ... OK" prefix makes executeJSFunction turn each CRLF into "|". Content
			 // "a\r\nb\r\n" reaches the page as "GET scheduler.ini OK|a|b|".
			 executeJSFunction(okHandler, "GET scheduler.ini OK\r\n" + result.toString()); 
		} catch (Exception e) {
		 	System.out.println("Error: " + e.getMessage());
		 	executeJSFunction(errorHandler, e.getMessage());
		}

	}
	
	 
	public void clearMessagesQueue(){
		if (communicationLayer!=null){
		communicationLayer.clearMessagesQueue();		
		}else{
		System.out.println("communicationLayer is null!!!");
		}
	}
	

	public void addHandler(String command, String handlerName){
		// Gets or creates the list, then puts it back. A name already registered for the command
		// is not added twice.
		List<String> handlers = handlersMap.get(command);
		
		if (handlers == null) {
			handlers  = new CopyOnWriteArrayList<String>();			
		}
		if (!handlers.contains(handlerName)){
			handlers.add(handlerName);
		}
		handlersMap.put(command, handlers);		
	}
	
	/** 
	 * @param hostName Device host name
	 * @param portNumber Device port
	 */
	public void init(String hostName, String portNumber)	{
		System.out.println("Connecting to the device");
		InetAddress address = null;
		host = hostName;
		try {
			// A failed lookup leaves address null. connect then fails with
			// IllegalArgumentException inside connectSocket, and that failure is reported through
			// handleError.
			address = InetAddress.getByName(hostName);
		} catch (Exception e) {}
		
		// Each call builds a new layer, so isConnected is false here and connect always runs. A
		// port text that is not a number makes Integer.valueOf throw.
		communicationLayer = new CommunicationLayer(address, Integer.valueOf(portNumber), this);
		if (!communicationLayer.isConnected()){
			try {
				communicationLayer.connect();
			} catch (WebAccessCustomException e) {
				handleError(e);
				return;
			}
		}
		System.out.println("Device connected");
	}
	
	
	public void initResponseHandler(Method responseHandler){
		this.responseHandler = responseHandler;
	}
	
	
	

	@Override
	public void handle(ResponseMessage responseMessage) {
		System.out.println(responseMessage.getResponseText());
		// An unsuccessful reply only produces an error. A successful one goes to handleResponse
		// first, then to the optional reflective responseHandler (whose failures are ignored),
		// then to the registered handlers.
		if(!responseMessage.isSuccessfull()) {
			NotSuccessfullResponseException error = new NotSuccessfullResponseException("K-Net return error: " + responseMessage.getErrorCode());
			handleError(error);
		} else {
			
			callJSScript("handleResponse", new String[]{responseMessage.getResponseText()});		
			
			try {
				if (responseHandler != null){
					responseHandler.invoke(this, responseMessage);
				}
			}catch(Exception e)
			{
			}
			
			 // Each key found anywhere in the reply text fires all of its handlers with the text
			 // and the device ID. When a key is not found but the request text is empty, handlers
			 // under "KNETID" get the device ID as both arguments.
			 for (Map.Entry<String, List<String>> handlers : handlersMap.entrySet()) {
                if(responseMessage.getResponseText().indexOf(handlers.getKey()) >= 0)
                {
                        System.out.println("Handler: " + handlers.getValue());
                        for(String func : handlers.getValue()) {
                            executeJSFunction(func, responseMessage.getResponseText(), responseMessage.getDeviceId());
                        }
                }
                else if (responseMessage.getRequestText().equalsIgnoreCase("") && handlers.getKey().equalsIgnoreCase("KNETID")) 
                {
                	System.out.println("KNETID Handler: " + handlers.getValue());
                	for(String func : handlers.getValue()) {
                         executeJSFunction(func, responseMessage.getDeviceId(), responseMessage.getDeviceId());
                	}
                }
			 }

		}
	}
	
	@Override
	public void handleError(WebAccessCustomException error) {
		System.out.println(error);
		callJSScript("handleError", new String[]{error.toString()});
	}
	
	@Override
	public void handleConnectionError(WebAccessCustomException connectionError) {
		System.out.println(connectionError);
		callJSScript("handleConnectionError", new String[]{connectionError.toString()});
	}	
	
	private void callJSScript(String functionName, String[] args){
		
		if (jsObject!=null){ 
		try {			
			jsObject.call(functionName, args);
		} catch (Exception e) {
			System.out.println("Error: Could not call JavaScript");
		}
		}
	}
	
	private void executeJSFunction(String function, String value) {
	       executeJSFunction(function, value, null);
	}

	private void executeJSFunction(String function, String value, String deviceID) {
		if (jsObject!=null){ 
			// Multi-line GET replies are made "|"-separated before any remaining CR and LF become
			// spaces.
			if(value.indexOf("GET") == 0) {
				value = value.replaceAll("\r\n", "|");
			}
			// escape backslashes so the value cannot break out of the JS string literal
			value = value.replace("\\", "\\\\");
			value = value.replace('\r', ' ');
			value = value.replace('\n', ' ');
			// Double quotes become single quotes so the value cannot end the quoted literal. For
			// function f, the value say "hi" yields f("say 'hi'").
			value = value.replace('"', '\'');
			String id = deviceID == null ? null : deviceID.replace("\\", "\\\\").replace('\r', ' ').replace('\n', ' ').replace('"', '\'');
			
			// The page's executeCommand receives the whole call as one string. The device ID is
			// added as a second argument only when one is given.
			String[] command = id == null ? new String[]{function + "(\"" + value + "\")"} : new String[]{function + "(\"" + value + "\", \"" + id + "\")"};            
			System.out.println("Calling: " + command[0]);
		try {
			jsObject.call("executeCommand", command);			
		} catch (Exception e) {
			System.out.println("Error: Could not call JavaScript");
		}
		}
	}
	
	public void sendMessage(String commandText, String data){
		IMessage message = createMessage(commandText, data);	
		try {
			System.out.println("Adding message to queue: " + message.getText() + " data: " + data);
			communicationLayer.send(message, true);
			
		} catch (WebAccessCustomException e) {
			handleError(e);			
		}
	}
	
	public void sendMessage(String commandText){
		sendMessage(commandText, null);
	}

	private IMessage createMessage(String commandText, String data){
		
		// Commands containing "LOAD" in any case become PacketMessages with the data length
		// appended. "02@LOAD x" with data "abc" gives "02@LOAD x,3". data must be non-null for
		// these; other commands ignore it.
		if (commandText.toUpperCase().indexOf("LOAD") >= 0){
			return new PacketMessage(commandText + "," + data.length(), data);
		}else{
			return new SingleMessage(commandText);
		}		
	}
	
	public static void main(String[] args) {
		Controller controller = new Controller();
		// Standalone run: connects to the host in the first argument, or a built-in default, on
		// port 50000, and sends one query.
		controller.init(args.length > 0 ? args[0] : "172.24.3.237", "50000");	
		controller.addHandler("RGB", "someHandler");
		controller.sendMessage("02@RGB? 1");
	}

    
}
