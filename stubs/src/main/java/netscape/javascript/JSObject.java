/*
 * Stand-in for the page window that the browser's Java plug-in hands to an applet. It does only what
 * the applets call: each call of a page function is printed as one line, with its arguments, and
 * gives null, as a page function that returns nothing does.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        // Ignores applet; the plug-in gives that applet's page window.
        return new JSObject();
    }

    public Object call(String functionName, Object[] args) {
        StringBuilder line = new StringBuilder(functionName).append('(');
        for (int i = 0; i < args.length; i++) {
            // Line breaks are shown as \r and \n, so that each call stays on one line.
            String arg = String.valueOf(args[i]).replace("\r", "\\r").replace("\n", "\\n");
            line.append(i == 0 ? "\"" : ", \"").append(arg).append('"');
        }
        System.out.println(line.append(')'));
        return null;
    }
}
