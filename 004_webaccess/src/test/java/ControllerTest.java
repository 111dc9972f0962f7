/*
 * Checks the later Controller's fixed replies through its private getResponse, called by
 * reflection, and its handler calls through executeCommand. @Before makes a new controller for
 * every test, so handlers never carry over, and every test that expects a handler call first calls
 * init(host, port).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnevel.webaccess.Controller;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The later Controller that simulates the device, as the browser stand-in starts it. */
public class ControllerTest {

    private Controller controller;

    @Before
    public void startApplet() throws Exception {
        Printed.clear();
        controller = (Controller) BrowserStub.start("com.ixnevel.webaccess.Controller");
    }

    private String response(String message) throws Exception {
        Method getResponse = Controller.class.getDeclaredMethod("getResponse", String.class);
        getResponse.setAccessible(true);
        return (String) getResponse.invoke(controller, message);
    }

    @Test
    public void handlersAreCalledOnceInitHasSetUpTheWindow() throws Exception {
        controller.addHandler("RGB", "onRGB");
        controller.sendMessage("RGB? 1");
        // Before init, no executeCommand is printed at all, even though an RGB handler was added.
        assertFalse(Printed.waitFor("executeCommand(", 0));
        controller.init("127.0.0.1", "50000");
        controller.sendMessage("RGB? 1");
        assertTrue(Printed.waitFor("executeCommand(\"onRGB(\"RGB 1,255,255,255,1  \")\")", 0));
    }

    @Test
    public void emptyMessageReachesTheKnetIdHandlers() throws Exception {
        controller.init("127.0.0.1", "50000");
        controller.addHandler("KNETID", "onKnetId");
        controller.sendMessage("");
        assertTrue(Printed.waitFor("executeCommand(\"onKnetId(\"01\")\")", 0));
    }

    @Test
    public void backslashesQuotesAndLineBreaksAreKeptOutOfTheCall() throws Exception {
        controller.init("127.0.0.1", "50000");
        controller.addHandler("ECHO", "onEcho");
        controller.sendMessage("ECHO \"a\\b\"");
        // The message is ECHO "a\b"; the expected argument doubles the backslash and makes the
        // quotes single.
        assertTrue(Printed.waitFor("executeCommand(\"onEcho(\"ECHO 'a\\\\b' OK  \")\")", 0));
    }

    @Test
    public void fixedReplies() throws Exception {
        // Compared with the earlier controller, LCD answers for 1, the schedule has two entries,
        // and status replies lack \r\n, use On or Off without quotes and have at most two digits.
        assertEquals("01@VID 1>1 \r\n", response("05@VID? 1"));
        assertEquals("RGB 1,255,255,255,1\r\n", response("RGB? 1"));
        assertEquals("LCD 1, preview\r\n", response("LCD? 1"));
        assertEquals("INPUT  1,preview OK", response("INPUT? 1"));
        assertEquals("INPUT preview OK", response("INPUT?"));
        assertEquals("GET scheduler.ini\r\n[PreviewMacro1]\r\nTHU,22:00=1\r\n[PreviewMacro2]\r\n*,22:01=1\r\n",
                response("GET scheduler.ini"));
        assertEquals("05", response("05@MUTE 1"));
        assertEquals("01", response(""));
        assertEquals("MUTE 1 OK\r\n", response("MUTE 1"));
    }

    @Test
    public void statusReplies() throws Exception {
        assertEquals("STATUS? Serial:1:1,POWER_STATUS,Off", response("STATUS? Serial:1:1,POWER_STATUS,Off"));
        assertTrue(response("STATUS? Serial:1:1,POWER_STATUS").matches("STATUS\\? Serial:1:1,POWER_STATUS,(On|Off)"));
        assertTrue(response("STATUS? Serial:1:1,LAMP_HOURS").matches("STATUS\\? Serial:1:1,LAMP_HOURS,\\d{1,2}"));
    }
}
