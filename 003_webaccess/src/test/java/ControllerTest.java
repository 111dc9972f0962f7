/*
 * Checks a Controller that makes its replies itself. getResponse, a private method called through
 * reflection, maps message text to reply text, and sendMessage hands replies to handlers through
 * executeCommand, awaited with Printed.waitFor. One controller made in @BeforeClass serves every
 * test, so handlers added in one test stay for later ones, and init(host, port) is never called.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnevel.webaccess.Controller;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Controller that simulates the device, as the browser stand-in starts it. */
public class ControllerTest {

    private static Controller controller;

    @BeforeClass
    public static void startApplet() throws Exception {
        controller = (Controller) BrowserStub.start("com.ixnevel.webaccess.Controller");
    }

    @Before
    public void clearPrinted() {
        Printed.clear();
    }

    private static String response(String message) throws Exception {
        Method getResponse = Controller.class.getDeclaredMethod("getResponse", String.class);
        // getResponse is private, so setAccessible is needed before invoke.
        getResponse.setAccessible(true);
        return (String) getResponse.invoke(controller, message);
    }

    @Test
    public void initTellsThePageItIsReady() throws Exception {
        BrowserStub.start("com.ixnevel.webaccess.Controller");
        assertTrue(Printed.waitFor("executeCommand(\"parent.appletFrame.appletInitializedHandler(\"\")\")", 0));
    }

    @Test
    public void repliesReachTheHandlersOfTheirCommand() throws Exception {
        controller.addHandler("RGB", "onRGB");
        controller.addHandler("KNETID", "onKnetId");
        controller.sendMessage("RGB? 1");
        // The fixed reply "RGB 1,255,255,255,1\r\n" reaches onRGB with \r and \n each turned into
        // a space; the empty message yields id 01.
        assertTrue(Printed.waitFor("executeCommand(\"onRGB(\"RGB 1,255,255,255,1  \")\")", 0));
        controller.sendMessage("");
        assertTrue(Printed.waitFor("executeCommand(\"onKnetId(\"01\")\")", 0));
    }

    @Test
    public void getFileGivesTheSampleSchedule() throws Exception {
        controller.getFile("scheduler.ini", "onFile", "onFileError");
        assertTrue(Printed.waitFor("executeCommand(\"onFile(\"GET scheduler.ini OK|[PreviewMacro1]|THU,22:00=1|"
                + "[PreviewMacro2]|*,22:01=1|[PreviewMacro3]|15.02.2010,15:00=1|\")\")", 0));
    }

    @Test
    public void quotesAndLineBreaksAreKeptOutOfTheCall() throws Exception {
        controller.addHandler("ECHO", "onEcho");
        controller.sendMessage("ECHO \"a\"");
        // Double quotes in the reply become single quotes, so they cannot end the quoted argument
        // of the call.
        assertTrue(Printed.waitFor("executeCommand(\"onEcho(\"ECHO 'a' OK  \")\")", 0));
    }

    @Test
    public void fixedReplies() throws Exception {
        // A message starting with "id@" gives just that id, an empty one "01", and a command with
        // no fixed answer gives itself plus " OK\r\n".
        assertEquals("01@VID 1>1 \r\n", response("05@VID? 1"));
        assertEquals("SECUR OFF \r\n", response("SECUR?"));
        assertEquals("RGB 1,255,255,255,1\r\n", response("RGB? 1"));
        assertEquals("LCD 2, preview\r\n", response("LCD? 2"));
        assertEquals("MAX-LAMP-HOURS? Serial:1:2,1000\r\n", response("MAX-LAMP-HOURS? Serial:1:2"));
        assertEquals("INPUT  1,preview OK", response("INPUT? 1"));
        assertEquals("INPUT preview OK", response("INPUT?"));
        assertTrue(response("GET scheduler.ini").startsWith("GET scheduler.ini\r\n[PreviewMacro1]\r\n"));
        assertEquals("05", response("05@MUTE 1"));
        assertEquals("01", response(""));
        assertEquals("MUTE 1 OK\r\n", response("MUTE 1"));
    }

    @Test
    public void statusReplies() throws Exception {
        // A status query that already carries a value comes back unchanged; without one,
        // POWER_STATUS gives quoted ON or OFF and LAMP_HOURS one to three digits.
        assertEquals("STATUS? Serial:1:1,POWER_STATUS,On", response("STATUS? Serial:1:1,POWER_STATUS,On"));
        assertTrue(response("STATUS? Serial:1:1,POWER_STATUS").matches("STATUS\\? Serial:1:1,POWER_STATUS,\"(ON|OFF)\"\r\n"));
        assertTrue(response("STATUS? Serial:1:1,LAMP_HOURS").matches("STATUS\\? Serial:1:1,LAMP_HOURS,\\d{1,3}\r\n"));
    }
}
