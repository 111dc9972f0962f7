/*
 * Simulates replies from a controlled device and forwards them to JavaScript handler functions in
 * the hosting page. Page script registers handler names per command keyword with addHandler, sets
 * up the page bridge with init(host, port), then sends commands through sendMessage. Each command
 * goes through handle, which turns it into a simulated reply with getResponse. Every handler whose
 * keyword appears in that reply is run by executeJSFunction through the page's executeCommand
 * function. The handler map and the bridge object are shared by all these calls.
 */
package com.ixnevel.webaccess;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class Controller extends JApplet {
	private static final long serialVersionUID = -4914348109200882138L;

	/**
	 * Stays null until initApplet obtains the page window, and stays null if that fails; while
	 * null, handlers are found and logged but no script runs.
	 */
	private JSObject jsObject;

    /**
     * Maps a keyword searched for in each reply to the ordered, duplicate-free JavaScript function
     * names to call.
     */
    private Map<String, List<String>> handlersMap = new HashMap<String, List<String>>();

    @Override
    public void init() {
    	try {
			super.init();
			// Blocks until the Swing event thread has run this empty task; any failure is printed,
			// not thrown.
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public void initApplet() {
        try {
            // Any exception here is swallowed, so outside a browser the controller still runs,
            // only without calling script.
            jsObject = JSObject.getWindow(this);
        } catch(Exception e) {}
    }

    public void addHandler(String command, String handler) {
        List<String> handlers = handlersMap.get(command);
        if (handlers == null) {
            handlers = new ArrayList<String>();
        }
        // Re-adding the same handler for a command is ignored, so it runs once per match.
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
        // Needed for a newly created list, which is not yet in the map.
        handlersMap.put(command, handlers);
    }

    /* host and port are not used; only the JavaScript bridge is set up */
    public void init(String host, String port) {
        initApplet();
    }

    public void handle(String message) {
        System.out.println(message);
        String response = getResponse(message);
        // HashMap order is unspecified, so when several keywords appear in one reply, their
        // handlers run in no fixed order.
        for (Map.Entry<String, List<String>> entry : handlersMap.entrySet()) {
            // Substring match: the key POWER_STATUS matches the reply "STATUS?
            // Serial:1:1,POWER_STATUS,On".
            if (response.indexOf(entry.getKey()) >= 0) {
                for (String handlerName : entry.getValue()) {
                    System.out.println("Handler: " + handlerName);
                    executeJSFunction(handlerName, response);
                }
            } else if ((message.equalsIgnoreCase("") || (message.contains("@"))) &&
                       (entry.getKey().equalsIgnoreCase("KNETID"))) {
                // Reached for an empty or "@"-containing command, so KNETID handlers get "01" for
                // "" or the text before "@".
                System.out.println("KNETID Handler: " + entry.getValue());
                for (String handlerName : entry.getValue()) {
                    executeJSFunction(handlerName, response);
                }
            }
        }
    }

    /* builds a simulated device reply for the given command */
    private String getResponse(String message) {
        String result = message;
        Random rand = new Random();
        // Checks run in this order and the first hit wins, so "X?@Y" takes the "?" branch, not the
        // "@" one.
        if (result.indexOf("VID") >= 0) {
            result = "01@VID 1>1 \r\n";
        } else if (result.indexOf("RGB") >= 0) {
            result = result.replace("?", "");
            result = result + ",255,255,255,1\r\n";
        } else if (result.indexOf("LCD? 1") >= 0) {
            result = "LCD 1, preview\r\n";
        } else if (result.indexOf("LCD? 2") >= 0) {
            result = "LCD 2, preview\r\n";
        } else if (result.indexOf("POWER_STATUS") >= 0) {
        	// A status already given keeps its value; otherwise On or Off is picked at random.
        	if (result.indexOf(",On") < 0 && result.indexOf(",Off") < 0) {
	            String resp = "Off";
	            if (rand.nextBoolean()) {
	                resp = "On";
	            }
	            result += "," + resp;
        	}
        } else if (result.indexOf("LAMP_HOURS") >= 0) {
            result += "," + rand.nextInt(100);
        } else if (result.indexOf("?") >= 0) {
            result = result.replace("?", " ");
            // "FOO?" becomes "FOO " and then "FOO preview OK"; "FOO? 1" becomes "FOO  1,preview
            // OK".
            if (result.lastIndexOf(" ") == result.length() - 1) {
                result = result + "preview OK";
            } else {
                result = result + ",preview OK";
            }
        } else if (result.indexOf("GET scheduler.ini") >= 0) {
            result = "GET scheduler.ini\r\n[PreviewMacro1]\r\nTHU,22:00=1\r\n[PreviewMacro2]\r\n*,22:01=1\r\n";
        } else if (result.indexOf("@") >= 0) {
            result = result.substring(0, result.indexOf("@"));
        } else if (result.length() == 0) {
            result = "01";
        } else {
            result = result + " OK\r\n";
        }
        return result;
    }

    private void executeJSFunction(String functionName, String argument) {
    	if (jsObject != null) {
    		// Multi-line GET replies keep their line breaks as "|" before other breaks become
    		// spaces.
    		if (argument.indexOf("GET") == 0) {
    			argument = argument.replaceAll("\r\n", "|");
    		}
            argument = argument.replace('\r' , ' ');
            argument = argument.replace('\n' , ' ');
            argument = argument.replace("\\", "\\\\");
            // The argument is placed inside a double-quoted script literal, so backslashes are
            // doubled and double quotes become single: handler f with say "hi" gives f("say
            // 'hi'").
            argument = argument.replace('"', '\'');
            String args[] = new String[] {functionName + "(\"" + argument + "\")"};
            System.out.println("Calling: " + args[0]);
			jsObject.call("executeCommand", args);
		}
	}

    public void sendMessage(String message, String data) {
        // The data argument is ignored; only the command text is handled.
        handle(message);
    }

    public void sendMessage(String message) {
        sendMessage(message, null);
    }

    public static void main(String[] args) {
        Controller controller = new Controller();
        controller.init("172.24.3.237", "50000");
        controller.addHandler("POWER_STATUS", "POWER_STATUS");
        controller.addHandler("LAMP_HOURS", "LAMP_HOURS");
        // An empty command yields the reply "01", which only KNETID handlers receive.
        controller.sendMessage("");
        controller.sendMessage("STATUS? Serial:1:1,POWER_STATUS,On");
        controller.sendMessage("STATUS? Serial:1:1,POWER_STATUS,Off");
        controller.sendMessage("STATUS? Serial:1:1,POWER_STATUS,On");
        controller.sendMessage("STATUS? Serial:1:1,LAMP_HOURS");
    }
}
