/*
 * Simulates a device controller inside an applet: page script registers JavaScript handler names
 * per event keyword and sends command strings, and each command gets a canned or randomized reply
 * delivered through the page's executeCommand function. Startup obtains the browser window object,
 * waits two seconds, notifies the page and then starts a background thread that injects a
 * lamp-hours alert every 30 seconds. Every message, from the page or the timer, goes through
 * handle, which builds a reply with getResponse and calls each handler whose keyword appears in
 * that reply. The handler map is read by both the timer thread and incoming calls, hence the
 * concurrent collections.
 */
package com.ixnevel.webaccess;

import java.awt.EventQueue;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class Controller extends JApplet{

    /**
     * Started only by initJS, after the page has been notified, so it never runs when initJS fails
     * or in main.
     */
    private TimerThread timerThread = new TimerThread();

    private static final long serialVersionUID = -4914348109200882138L;

    private JSObject jsObject;

    /**
     * Maps an event keyword to handler function names; a keyword matches when it occurs anywhere
     * in a generated reply.
     */
    private Map<String, List<String>> handlersMap = new ConcurrentHashMap<String, List<String>>();

    //INIT
    public void init() {
        try {
            System.out.println("Initializing applet");
            super.init();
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

    public void getNewIP(String defaultIP) {
        //do nothing
    }

    //INIT JS
    public void initJS() {
        try {
            System.out.println("Initializing JS");

            jsObject = JSObject.getWindow(this);

            System.out.println("JS initialized ");

            // Blocks the calling thread, delaying both the ready callback and the timer start.
            Thread.sleep(2000);

            // If getWindow throws, the empty catch skips this call and the timer start without any
            // output.
            executeJSFunction("parent.appletFrame.appletInitializedHandler","");

            //start get status thread
            timerThread.start();
        }
        catch (Exception e){
        }
    }

    //ADD HANDLER
    public void addHandler(String eventName, String handler) {
        // Re-adding the same handler for an event is ignored; the first registration stores a new
        // list.
        List<String> handlersList = handlersMap.get(eventName);
        if (handlersList == null) {
            handlersList = new CopyOnWriteArrayList<String>();
        }
        if (!handlersList.contains(handler)) {
            handlersList.add(handler);
        }
        handlersMap.put(eventName, handlersList);
    }

    public void init(String ip, String defPort) {

    }

    //HANDLE MESSAGE
    public void handle(String message) {
        System.out.println(message);
        String response = getResponse(message);
        for (Map.Entry<String, List<String>> entry : handlersMap.entrySet()) {
            // Matching uses the reply, not the message: "STATUS? Serial:1:1,LAMP_HOURS" becomes
            // "...,LAMP_HOURS,<0-999>" and fires LAMP_HOURS handlers, while "MAX-LAMP-HOURS" never
            // contains "LAMP_HOURS", because its words are joined by hyphens.
            if (response.indexOf(entry.getKey()) >= 0) {
                for (String handler : entry.getValue()) {
                    System.out.println("Handler: " + handler);
                    executeJSFunction(handler, response);
                }
            } else if ((message.equalsIgnoreCase("") || message.contains("@")) && entry.getKey().equalsIgnoreCase("KNETID")) {
                System.out.println("KNETID Handler: " + entry.getValue());
                for (String handler : entry.getValue()) {
                    executeJSFunction(handler, response);
                }
            }
        }
    }

    public void clearMessagesQueue() {
        System.out.println("Clearing messages queue");
    }

    public void getFile(String url, String onSuccessFunction, String onErrorFunction) {
        System.out.println("Getting file via HTTP");
        try {
            // The url is ignored and the fixed scheduler text always succeeds; its leading "GET"
            // makes executeJSFunction keep its lines as '|' separators.
            executeJSFunction(onSuccessFunction, "GET scheduler.ini OK\r\n[PreviewMacro1]\r\nTHU,22:00=1\r\n[PreviewMacro2]\r\n*,22:01=1\r\n[PreviewMacro3]\r\n15.02.2010,15:00=1\r\n");
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            executeJSFunction(onErrorFunction, e.getMessage());
        }
    }

    /**
     * The first matching branch wins, so "LAMP_HOURS?" gets random hours rather than "preview OK".
     * A POWER_STATUS message that already carries ",On" or ",Off" is echoed unchanged.
     */
    private String getResponse(String message) {
        String response = message;
        Random rand = new Random();
        if (response.indexOf("VID") >= 0) {
            response = "01@VID 1>1 \r\n";
        } else if (response.indexOf("SECUR?") >= 0) {
            response = "SECUR OFF \r\n";
        } else if (response.indexOf("RGB") >= 0) {
            response = response.replace("?", "") + ",255,255,255,1\r\n";
        } else if (response.indexOf("LCD? 1") >= 0) {
            response = "LCD 1, preview\r\n";
        } else if (response.indexOf("LCD? 2") >= 0) {
            response = "LCD 2, preview\r\n";
        } else if (response.indexOf("POWER_STATUS") >= 0) {
            if ((response.indexOf(",On") < 0) && (response.indexOf(",Off") < 0)) {
                String powerStatus = "\"OFF\"";
                if (rand.nextBoolean()) {
                    powerStatus = "\"ON\"";
                }
                response = response + "," + powerStatus + "\r\n";
            }
        } else if (response.indexOf("LAMP_HOURS") >= 0) {
            response = response + "," + rand.nextInt(1000) + "\r\n";
        } else if (response.indexOf("MAX-LAMP-HOURS") >= 0) {
            response = response + "," + 1000 + "\r\n";
        } else if (response.indexOf("?") >= 0) {
            String newS = response.replace("?", " ");
            // "FOO?" becomes "FOO ", which ends in a space, giving "FOO preview OK"; "FOO? 1"
            // becomes "FOO  1", giving "FOO  1,preview OK".
            if (newS.lastIndexOf(" ") != newS.length() - 1) {
                response = newS + ",preview OK";
            } else {
                response = newS + "preview OK";
            }
        } else if (response.indexOf("GET scheduler.ini") >= 0) {
            response = "GET scheduler.ini\r\n[PreviewMacro1]\r\nTHU,22:00=1\r\n[PreviewMacro2]\r\n*,22:01=1\r\n[PreviewMacro3]\r\n15.02.2010,15:00=1\r\n";
        } else if (response.indexOf("@") >= 0) {
            // Keeps the text before the first '@', so "01@X" yields "01".
            response = response.substring(0, response.indexOf("@"));
        } else if (response.length() == 0) {
            response = "01";
        } else {
            response = response + " OK\r\n";
        }
        return response;
    }

    /**
     * Execute JS function with single parameter
     * @param functionName - name of JS function
     * @param parameter - value of function parameter
     */
    private void executeJSFunction(String functionName, String parameter) {
        // Calls made before initJS sets the window object, such as those in main, do nothing.
        if (jsObject != null) {
            // Only text starting with "GET" keeps its line breaks as '|'; elsewhere CR and LF
            // become spaces, and double quotes become single quotes so the argument stays inside
            // the quoted literal built below.
            if (parameter.indexOf("GET") == 0) {
                parameter = parameter.replaceAll("\r\n", "|");
            }
            parameter = parameter.replace('\r', ' ');
            parameter = parameter.replace('\n', ' ');
            parameter = parameter.replace('"', '\'');

            String[] data = {functionName + "(\"" + parameter + "\")"};
            System.out.println("Calling: " + data[0]);
            jsObject.call("executeCommand", data);
            System.out.println("Calling " + functionName + " - OK");
        }
    }

    public void sendMessage(String message, String knetAddr) {
        handle(message);
    }

    public void sendMessage(String message){
    	sendMessage(message, null);
    }

    public class TimerThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    // The first alert comes 30 seconds after start; interrupts are swallowed and
                    // the loop runs on.
                    sleep(30000);
                    //send message with alert to set lamp hours in GUI
                    String alertMessage = "01@ALERT Serial:1:2,LAMP_HOURS";
                    handle(alertMessage);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public static void main(String[] args) {
        Controller controller = new Controller();
        // This overload does nothing, and with no browser the sends below only print to the
        // console.
        controller.init("172.24.3.237", "50000");
        controller.addHandler("POWER_STATUS", "POWER_STATUS");
        controller.addHandler("LAMP_HOURS", "LAMP_HOURS");
        controller.addHandler("MAX-LAMP-HOURS", "MAX-LAMP-HOURS");

        controller.sendMessage("");
        controller.sendMessage("STATUS? Serial:1:1,POWER_STATUS,On");
        controller.sendMessage("STATUS? Serial:1:1,POWER_STATUS,Off");
        controller.sendMessage("STATUS? Serial:1:1,POWER_STATUS,On");
        controller.sendMessage("STATUS? Serial:1:1,LAMP_HOURS");
        controller.sendMessage("MAX-LAMP-HOURS? Serial:1:2");
    }
}
