/*
 * Exercises K_Applet as BrowserStub.start creates it, talking UDP over loopback either to one
 * DeviceStub thread started for the whole class or to a DatagramSocket the test opens, reads and
 * answers itself. Results are checked in three ways: the return codes of connect and the send
 * methods, the exact datagrams sent, and the handler calls made, awaited with Printed.waitFor and
 * a millisecond limit. Printed.clear runs before each test, while DeviceStub's stored values and
 * files stay from one test to the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** K_Applet as the browser stand-in starts it, against the device stand-in or a peer of the test's own. */
public class K_AppletTest {

    private static DeviceStub device;
    private static String devicePort;

    @BeforeClass
    public static void startDevice() throws Exception {
        // Port 0 lets the system pick a free UDP port, which devicePort reads back in the text
        // form connect takes.
        device = new DeviceStub(0);
        device.start();
        devicePort = String.valueOf(device.socket.getLocalPort());
    }

    @Before
    public void clearPrinted() {
        Printed.clear();
    }

    private static K_Applet start() throws Exception {
        // Each name=value becomes an applet parameter, so the handlers called are onEvent, onError
        // and onInit, the names in the expected printed calls.
        return (K_Applet) BrowserStub.start("K_Applet",
                "eventHandlerFunc=onEvent", "errorHandlerFunc=onError", "initHandlerFunc=onInit");
    }

    private static K_Applet connected(String port) throws Exception {
        K_Applet applet = start();
        // connect gives 0 on success; a second connect on the same applet gives 1.
        assertEquals(0, applet.connect("127.0.0.1", port));
        return applet;
    }

    /** A peer on loopback that answers only what the test sends from it. */
    private static DatagramSocket peer() throws Exception {
        DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(5000);
        return peer;
    }

    private static String port(DatagramSocket peer) {
        return String.valueOf(peer.getLocalPort());
    }

    private static DatagramPacket receive(DatagramSocket peer) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        peer.receive(packet);
        return packet;
    }

    private static void reply(DatagramSocket peer, String text, DatagramPacket to) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        // Addressed to the source of a received packet, the applet's own socket, so it arrives as
        // this peer's answer.
        peer.send(new DatagramPacket(bytes, bytes.length, to.getSocketAddress()));
    }

    @Test
    public void startCallsInitHandler() throws Exception {
        start();
        assertTrue(Printed.waitFor("onInit(\"\")", 1000));
    }

    @Test
    public void secondConnectFails() throws Exception {
        assertEquals(1, connected(devicePort).connect("127.0.0.1", devicePort));
    }

    @Test
    public void onlyTheReplyToAQueryReachesEventHandler() throws Exception {
        K_Applet applet = connected(devicePort);
        // A set command: DeviceStub stores 1>2 under "01@VID" and answers "VID 1>2 OK", which must
        // not reach onEvent; the query reads the value back as "~01@VID 1>2\r\n", giving command
        // VID, value 1>2 and id 01.
        applet.sendAndRecive("#VID 1>2\r");
        assertFalse(Printed.waitFor("onEvent(", 300));
        applet.sendAndRecive("#VID? 1\r");
        assertTrue(Printed.waitFor("onEvent(\"VID\", \"1>2\", \"01\")", 1000));
    }

    @Test
    public void sendNoReciveSendsTextAndHexBytes() throws Exception {
        K_Applet applet = connected(devicePort);
        // The doubled dollar reaches the device as one "$", so DeviceStub answers "MODE 3$ OK",
        // reported with OK dropped.
        assertTrue(applet.sendNoRecive("#MODE 3$$\r"));
        assertTrue(Printed.waitFor("onEvent(\"MODE\", \"3$\", \"01\")", 2000));
        // Hex pairs go out as raw bytes, here '#' and a carriage return: an empty command that
        // DeviceStub answers "~01@ OK".
        assertTrue(applet.sendNoRecive("23$0D"));
        assertTrue(Printed.waitFor("got #\\r", 2000));
        assertTrue(Printed.waitFor("onEvent(\"\", \"\", \"01\")", 2000));
    }

    @Test
    public void isReplyingOnlyWhenTheDeviceAnswers() throws Exception {
        assertTrue(connected(devicePort).isReplying("#\r"));
        try (DatagramSocket silent = peer()) {
            assertFalse(connected(port(silent)).isReplying("#\r"));
        }
    }

    @Test
    public void sendFileFromBufLoadsTheBuffer() throws Exception {
        char[] text = new char[130];
        for (int i = 0; i < text.length; i++) {
            text[i] = (char) ('a' + i % 26);
        }
        connected(devicePort).sendFileFromBuf(text, "k.txt");
        // Read as soon as the call returns, so sendFileFromBuf must come back only after
        // DeviceStub holds the whole file.
        assertEquals(new String(text), new String(device.files.get("k.txt"), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void noReplyIsReportedAfterThreeSends() throws Exception {
        try (DatagramSocket silent = peer()) {
            connected(port(silent)).sendAndRecive("#VID? 1\r");
            assertTrue(Printed.waitFor("onError(\"#VID? 1\\r Time out. Connection Error.\")", 0));
            // All three sends happened before sendAndRecive returned and already wait in the
            // socket, so 200 ms is enough to show no fourth one.
            silent.setSoTimeout(200);
            DatagramPacket sent = null;
            for (int i = 0; i < 3; i++) {
                sent = receive(silent);
                assertEquals(8, sent.getLength());
            }
            try {
                receive(silent);
                throw new AssertionError("sent more than three times");
            } catch (SocketTimeoutException expected) {
            }
            // A reply arriving after the timeout still reaches onEvent, so the applet keeps
            // reading its socket.
            reply(silent, "~02@LAMP 100\r\n", sent);
            assertTrue(Printed.waitFor("onEvent(\"LAMP\", \"100\", \"02\")", 1000));
        }
    }

    @Test
    public void aReplyToTheThirdSendIsNoTimeout() throws Exception {
        try (DatagramSocket peer = peer()) {
            K_Applet applet = connected(port(peer));
            // sendAndRecive blocks until it has an answer or gives up, so it runs on its own
            // thread while this one answers by hand.
            Thread sender = new Thread(() -> applet.sendAndRecive("#VID? 1\r"));
            sender.start();
            receive(peer);
            receive(peer);
            reply(peer, "~01@VID 1>2\r\n", receive(peer));
            sender.join(5000);
            assertTrue(Printed.waitFor("onEvent(\"VID\", \"1>2\", \"01\")", 0));
            assertFalse(Printed.waitFor("onError(", 0));
        }
    }

    @Test
    public void disconnectClosesUntilTheNextConnect() throws Exception {
        K_Applet applet = connected(devicePort);
        applet.disconnect();
        assertFalse(applet.sendNoRecive("#\r"));
        assertEquals(0, applet.connect("127.0.0.1", devicePort));
        assertTrue(applet.isReplying("#\r"));
    }

    @Test
    public void dictionarySplitsReplies() {
        assertArrayEquals(new String[] {"VAL", "12", "7"}, Dictionary.getJSMsg("~7@VAL 12 OK"));
        assertArrayEquals(new String[] {"VAL", "", "0"}, Dictionary.getJSMsg("VAL?"));
        assertEquals("SET", Dictionary.getProtocolMsg("#~5@SET x?"));
    }

    @Test
    public void datagramsAreJoinedUntilCarriageReturn() throws Exception {
        try (DatagramSocket peer = peer()) {
            // The peer learns the applet's address only from a packet the applet sends, so one
            // empty command goes out first.
            connected(port(peer)).sendNoRecive("#\r");
            DatagramPacket sent = receive(peer);
            reply(peer, "~02@LAMP 1", sent);
            assertFalse(Printed.waitFor("onEvent(", 300));
            reply(peer, "00\r\n", sent);
            assertTrue(Printed.waitFor("onEvent(\"LAMP\", \"100\", \"02\")", 1000));
        }
    }

    @Test
    public void fileGoesInNumberedPacketsOfFiftyBytes() throws Exception {
        try (DatagramSocket peer = peer()) {
            final K_Applet applet = connected(port(peer));
            Thread sender = new Thread(() -> applet.sendFileFromBuf(new char[120], "p.bin"));
            sender.start();
            DatagramPacket packet = receive(peer);
            assertEquals("#LOAD p.bin,120\r", new String(packet.getData(), 0, packet.getLength()));
            reply(peer, "~01@LOAD p.bin,120 READY\r\n", packet);
            int[] lengths = new int[3];
            for (int number = 1; number <= 3; number++) {
                packet = receive(peer);
                byte[] b = packet.getData();
                // Two bytes of packet number, then two bytes holding the payload length plus 2;
                // the datagram is that value plus 4 bytes long, so 2 bytes follow the payload.
                assertEquals(number, b[0] << 8 | b[1]);
                lengths[number - 1] = b[2] << 8 | b[3];
                assertEquals(lengths[number - 1] + 4, packet.getLength());
                reply(peer, "~01@LOAD " + number + " OK\r\n", packet);
            }
            // Field values 52, 52 and 22 mean payloads of 50, 50 and 20 bytes, adding up to the
            // 120 announced in the LOAD line.
            assertArrayEquals(new int[] {52, 52, 22}, lengths);
            reply(peer, "~01@LOAD p.bin,120 OK\r\n", packet);
            sender.join(5000);
            assertFalse(sender.isAlive());
        }
    }
}
