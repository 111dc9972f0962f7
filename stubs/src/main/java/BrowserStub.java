/*
 * Stand-in for the browser and its Java plug-in, the host that loads these applets: it makes the
 * applet with the page's parameters, calls init() and start(), then forwards the page's calls, typed
 * one a line as in JavaScript, for example connect("127.0.0.1", "50000"). At the end of input it
 * calls stop() and destroy().
 *
 * java --limit-modules java.se -cp stubs/target/classes:<part>/target/classes BrowserStub <applet class> [name=value ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrowserStub {

    public static void main(String[] args) throws Exception {
        Applet applet = start(args[0], Arrays.copyOfRange(args, 1, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                Object result = call(applet, line);
                if (result != null) {
                    System.out.println(result);
                }
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace(System.out);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        applet.stop();
        applet.destroy();
        System.exit(0);
    }

    /** Makes the applet with the parameters given as name=value, then calls init() and start(). */
    public static Applet start(String appletClass, String... parameters) throws Exception {
        final Map<String, String> values = new HashMap<String, String>();
        for (String parameter : parameters) {
            int equals = parameter.indexOf('=');
            values.put(parameter.substring(0, equals), parameter.substring(equals + 1));
        }
        Applet applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                // A browser plug-in gives the page's URL here; this stub gives null.
                return null;
            }

            public URL getCodeBase() {
                return null;
            }

            public String getParameter(String name) {
                return values.get(name);
            }

            public AppletContext getAppletContext() {
                // A browser gives the applet an AppletContext; this stub gives null, so calls such
                // as showDocument cannot be made.
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        applet.init();
        applet.start();
        return applet;
    }

    /**
     * Calls the applet's public method named by the line, with as many arguments as the line has:
     * strings in double quotes, with \r, \n, \" and \\ escapes. A char[] parameter takes the
     * string's characters.
     */
    public static Object call(Applet applet, String line) throws Exception {
        int open = line.indexOf('(');
        String name = line.substring(0, open).trim();
        List<String> args = new ArrayList<String>();
        StringBuilder arg = null;
        for (int i = open + 1; i < line.length(); i++) {
            char c = line.charAt(i);
            if (arg == null) {
                if (c == '"') {
                    arg = new StringBuilder();
                }
            } else if (c == '"') {
                args.add(arg.toString());
                arg = null;
            } else if (c == '\\') {
                c = line.charAt(++i);
                arg.append(c == 'r' ? '\r' : c == 'n' ? '\n' : c);
            } else {
                arg.append(c);
            }
        }
        for (Method method : applet.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = method.getParameterTypes()[i] == char[].class ? args.get(i).toCharArray() : args.get(i);
                }
                return method.invoke(applet, values);
            }
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }
}
