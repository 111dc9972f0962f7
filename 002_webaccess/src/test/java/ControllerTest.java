/*
 * Exercises com.ixnevel.webaccess.Controller as BrowserStub.start creates it, pointed by
 * init(host, port) at the shared DeviceStub (whose HTTP file server on port 80 also runs) or at a
 * DatagramSocket the test reads and answers itself. Checks cover the text the controller passes to
 * the page through handleResponse, handleError, handleConnectionError and executeCommand, the
 * datagrams it sends, and its resends and reports when nothing answers. ResponseMessage parsing
 * and PacketMessage framing are also tested on their own. DeviceStub's values and files stay from
 * one test to the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnevel.webaccess.Controller;
import com.ixnevel.webaccess.message.PacketMessage;
import com.ixnevel.webaccess.message.ResponseMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Controller as the browser stand-in starts it, against the device stand-in or a peer of the test's own. */
public class ControllerTest {

    private static DeviceStub device;
    /**
     * Static because record, reached through a Method object, is static; a blocking queue lets the
     * test thread poll with a timeout while the controller's call adds from elsewhere.
     */
    private static final LinkedBlockingQueue<ResponseMessage> handled = new LinkedBlockingQueue<ResponseMessage>();

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new DeviceStub(0);
        device.start();
        // getFileReadsTheDevicesWebServer expects getFile to read the files this HTTP server on
        // loopback port 80 holds.
        device.serveFiles(80);
    }

    @Before
    public void clearPrinted() {
        Printed.clear();
    }

    private static Controller connected(int port) throws Exception {
        Controller controller = (Controller) BrowserStub.start("com.ixnevel.webaccess.Controller");
        controller.init("127.0.0.1", String.valueOf(port));
        return controller;
    }

    private static Controller connected() throws Exception {
        return connected(device.socket.getLocalPort());
    }

    /** A peer on loopback that answers only what the test sends from it. */
    private static DatagramSocket peer() throws Exception {
        DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // 12000 ms covers the gaps between resends in noReplyIsSentAgainThenReported, whose waits
        // use the same limit.
        peer.setSoTimeout(12000);
        return peer;
    }

    private static String receive(DatagramSocket peer, DatagramPacket packet) throws Exception {
        peer.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
    }

    private static void reply(DatagramSocket peer, String text, DatagramPacket to) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        peer.send(new DatagramPacket(bytes, bytes.length, to.getSocketAddress()));
    }

    /**
     * Public, static and taking one ResponseMessage, so getMethod("record", ResponseMessage.class)
     * finds it for initResponseHandler.
     */
    public static void record(ResponseMessage message) {
        handled.add(message);
    }

    @Test
    public void initTellsThePageItsVersion() throws Exception {
        BrowserStub.start("com.ixnevel.webaccess.Controller");
        // Even without init(host, port), the page is told the version through an executeCommand
        // call.
        assertTrue(Printed.waitFor("executeCommand(\"parent.appletFrame.appletInitializedHandler(\"1.0.24\")\")", 1000));
    }

    @Test
    public void repliesReachTheHandlersOfTheirCommand() throws Exception {
        Controller controller = connected();
        controller.addHandler("VID", "onVID");
        controller.addHandler("KNETID", "onKnetId");
        // The set stores 1>2 under "05@VID", and DeviceStub's "~05@VID 1>2 OK\r\n" goes to
        // handleResponse without "~05@". The query's "~05@VID 1>2\r\n" reaches onVID with \r and
        // \n each turned into a space, plus the id 05. The empty message gets "~01@ OK\r\n" and
        // goes to the KNETID handler.
        controller.sendMessage("05@VID 1>2");
        controller.sendMessage("05@VID? 1");
        controller.sendMessage("");
        assertTrue(Printed.waitFor("handleResponse(\"VID 1>2 OK\\r\\n\")", 2000));
        assertTrue(Printed.waitFor("executeCommand(\"onVID(\"VID 1>2  \", \"05\")\")", 2000));
        assertTrue(Printed.waitFor("executeCommand(\"onKnetId(\"01\", \"01\")\")", 2000));
    }

    @Test
    public void errReplyGoesToHandleError() throws Exception {
        // NOPE was never set, so DeviceStub answers "~05@NOPE ERR 002\r\n"; the exception text
        // ends with the "ERR 002\r\n" part.
        connected().sendMessage("05@NOPE? 1");
        assertTrue(Printed.waitFor("handleError(\"com.ixnevel.webaccess.exceptions.NotSuccessfullResponseException:"
                + " K-Net return error: ERR 002\\r\\n\")", 2000));
    }

    @Test
    public void noReplyIsSentAgainThenReported() throws Exception {
        try (DatagramSocket silent = peer()) {
            Controller controller = connected(silent.getLocalPort());
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            // Both calls return at once and queue their messages. The peer sees each message
            // twice, with the query's NoResponseException report in between and a connection error
            // after the empty one.
            controller.sendMessage("05@VID? 1");
            controller.sendMessage("");
            assertEquals("#05@VID? 1\r", receive(silent, packet));
            assertEquals("#05@VID? 1\r", receive(silent, packet));
            assertTrue(Printed.waitFor("handleError(\"com.ixnevel.webaccess.exceptions.NoResponseException", 12000));
            assertEquals("#\r", receive(silent, packet));
            assertEquals("#\r", receive(silent, packet));
            assertTrue(Printed.waitFor("handleConnectionError(\"com.ixnevel.webaccess.exceptions.ConnectionException:"
                    + " Device not responding\")", 12000));
        }
    }

    @Test
    public void aHostThatCannotBeReachedIsReported() throws Exception {
        ((Controller) BrowserStub.start("com.ixnevel.webaccess.Controller")).init("[bad]", "50000");
        assertTrue(Printed.waitFor("handleError(\"com.ixnevel.webaccess.exceptions.CouldNotListenException", 0));
    }

    @Test
    public void aGetReplyIsJoinedUntilItsOk() throws Exception {
        try (DatagramSocket peer = peer()) {
            Controller controller = connected(peer.getLocalPort());
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            controller.sendMessage("GET s.ini");
            assertEquals("#GET s.ini\r", receive(peer, packet));
            // The GET answer comes in three datagrams, and one handleResponse call gets them
            // joined, without "~01@", ending at the "GET s.ini OK" line.
            reply(peer, "~01@GET s.ini\r\nA=1\r\n", packet);
            reply(peer, "B=2\r\n", packet);
            reply(peer, "GET s.ini OK\r\n", packet);
            assertTrue(Printed.waitFor("handleResponse(\"GET s.ini\\r\\nA=1\\r\\nB=2\\r\\nGET s.ini OK\\r\\n\")", 2000));
        }
    }

    @Test
    public void anErrToALoadIsReportedAndTheQueueGoesOn() throws Exception {
        try (DatagramSocket peer = peer()) {
            Controller controller = connected(peer.getLocalPort());
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            // The LOAD line gets the data length after a comma, 3 for "abc". Both tries are
            // answered ERR 003, which is reported as UnknownErrorException, and then the queued
            // VID query goes out.
            controller.sendMessage("LOAD e.txt", "abc");
            controller.sendMessage("05@VID? 1");
            for (int i = 0; i < 2; i++) {
                assertEquals("#LOAD e.txt,3\r", receive(peer, packet));
                reply(peer, "~01@LOAD e.txt,3 ERR 003\r\n", packet);
            }
            assertTrue(Printed.waitFor("handleError(\"com.ixnevel.webaccess.exceptions.UnknownErrorException", 2000));
            assertEquals("#05@VID? 1\r", receive(peer, packet));
            // Drops the VID query, which the peer never answers.
            controller.clearMessagesQueue();
        }
    }

    @Test
    public void loadSendsTheDataInPackets() throws Exception {
        char[] text = new char[130];
        for (int i = 0; i < text.length; i++) {
            text[i] = (char) ('a' + i % 26);
        }
        connected().sendMessage("LOAD c.txt", new String(text));
        // DeviceStub sends "LOAD c.txt,130 OK" only once it holds at least 130 payload bytes, and
        // the stored file must match byte for byte.
        assertTrue(Printed.waitFor("handleResponse(\"LOAD c.txt,130 OK\\r\\n\")", 15000));
        assertEquals(new String(text), new String(device.files.get("c.txt"), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void getFileReadsTheDevicesWebServer() throws Exception {
        // Put straight into the map that DeviceStub's HTTP server reads.
        device.files.put("scheduler.ini", "[PreviewMacro1]\r\nTHU,22:00=1\r\n".getBytes(StandardCharsets.ISO_8859_1));
        Controller controller = connected();
        controller.getFile("scheduler.ini", "onFile", "onFileError");
        // The fetched text is prefixed with "GET scheduler.ini OK|" and each \r\n becomes "|"; a
        // missing file, answered 404, goes to the error handler instead.
        assertTrue(Printed.waitFor("executeCommand(\"onFile(\"GET scheduler.ini OK|[PreviewMacro1]|THU,22:00=1|\")\")", 0));
        controller.getFile("missing.ini", "onFile", "onFileError");
        assertTrue(Printed.waitFor("executeCommand(\"onFileError(\"Error while getting file\")\")", 0));
    }

    @Test
    public void getNewIPResolvesTheName() throws Exception {
        Controller controller = connected();
        controller.getNewIP("localhost", "onIP", "onIPError");
        // A name that resolves gives its address; "[bad]" passes the lookup's error text to the
        // error handler.
        assertTrue(Printed.waitFor("executeCommand(\"onIP(\"127.0.0.1\")\")", 0));
        controller.getNewIP("[bad]", "onIP", "onIPError");
        assertTrue(Printed.waitFor("executeCommand(\"onIPError(\"[bad]: invalid IPv6 address literal\")\")", 0));
    }

    @Test
    public void clearMessagesQueueDropsWaitingMessages() throws Exception {
        try (DatagramSocket peer = peer()) {
            Controller controller = connected(peer.getLocalPort());
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            controller.sendMessage("05@A");
            controller.sendMessage("05@B");
            assertEquals("#05@A\r", receive(peer, packet));
            // A was already sent when the queue is cleared, so its reply is still handled, but B
            // must never go out: the 1000 ms receive has to time out.
            controller.clearMessagesQueue();
            reply(peer, "~05@A OK\r\n", packet);
            assertTrue(Printed.waitFor("handleResponse(\"A OK\\r\\n\")", 2000));
            peer.setSoTimeout(1000);
            try {
                fail("sent after the queue was cleared: " + receive(peer, packet));
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void staticResponseHandlerGetsEachResponse() throws Exception {
        Controller controller = connected();
        controller.initResponseHandler(ControllerTest.class.getMethod("record", ResponseMessage.class));
        controller.sendMessage("07@GAIN 4");
        // poll gives null after 2 seconds without a response, and getResponseText on null then
        // fails the test.
        assertEquals("GAIN 4 OK\r\n", handled.poll(2, TimeUnit.SECONDS).getResponseText());
    }

    @Test
    public void responseMessageParsing() {
        // The id lies between "~" and "@", the request text is the first word after "@", and the
        // response text is everything after "@"; with no "~id@", the id is null.
        ResponseMessage reply = new ResponseMessage("~05@VID 1>2 OK\r\n");
        assertEquals("05", reply.getDeviceId());
        assertEquals("VID", reply.getRequestText());
        assertEquals("VID 1>2 OK\r\n", reply.getResponseText());
        assertTrue(reply.isSuccessfull());
        assertNull(new ResponseMessage("VID 1>2").getDeviceId());
        assertEquals("", new ResponseMessage("~01@ OK").getRequestText().trim());
    }

    @Test
    public void errIsAFailureUnlessLoginOrAlert() {
        ResponseMessage err = new ResponseMessage("~05@NOPE ERR 002\r\n");
        // A reply with ERR counts as failed, and its error code runs from ERR to the end, except
        // for replies to LOGIN or ALERT.
        assertFalse(err.isSuccessfull());
        assertEquals("ERR 002\r\n", err.getErrorCode());
        assertTrue(new ResponseMessage("~05@LOGIN ERR 004\r\n").isSuccessfull());
        assertTrue(new ResponseMessage("~05@ALERT ERR 1\r\n").isSuccessfull());
    }

    @Test
    public void packetMessageFramesDataWithChecksums() throws Exception {
        try (DatagramSocket peer = peer(); DatagramSocket socket = new DatagramSocket()) {
            // Connecting gives PacketMessage's sends a destination, and the 2000 ms timeout bounds
            // any receive on this socket.
            socket.connect(peer.getLocalSocketAddress());
            socket.setSoTimeout(2000);
            char[] data = new char[55];
            // 55 characters taking two bytes each give the 110 bytes announced in the LOAD line,
            // which PacketMessage sends only framed by "#" and "\r".
            Arrays.fill(data, '\u00e9');
            Thread sender = new Thread(() -> {
                try {
                    new PacketMessage("LOAD f,110", new String(data)).send(socket);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            sender.start();
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            assertEquals("#LOAD f,110\r", receive(peer, packet));
            reply(peer, "~01@LOAD f,110 READY\r\n", packet);
            int[] lengths = new int[3];
            for (int number = 1; number <= 3; number++) {
                peer.receive(packet);
                byte[] b = Arrays.copyOf(packet.getData(), packet.getLength());
                int length = b.length - 6;
                // Header: packet number, then payload length plus 2, two bytes each with a zero
                // high byte here. Trailer: high and low byte of the sum of the payload bytes taken
                // as signed values.
                assertArrayEquals(new byte[] {0, (byte) number, 0, (byte) (length + 2)}, Arrays.copyOf(b, 4));
                int sum = 0;
                for (int i = 4; i < 4 + length; i++) {
                    sum += b[i];
                }
                assertArrayEquals(new byte[] {(byte) (sum >> 8), (byte) sum}, Arrays.copyOfRange(b, b.length - 2, b.length));
                lengths[number - 1] = length;
                reply(peer, "~01@LOAD " + number + " OK\r\n", packet);
            }
            // 110 bytes go out as 54, 54 and 2; for 54, the length byte holds 56.
            assertArrayEquals(new int[] {54, 54, 2}, lengths);
            sender.join(2000);
            assertFalse(sender.isAlive());
        }
    }
}
