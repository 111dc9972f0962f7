/*
 * Stand-in for the device that K_Applet (001_part) and Controller (002_webaccess) talk to. It answers
 * command lines over UDP on 127.0.0.1, keeps the values set by commands, takes files sent with LOAD,
 * and serves those files from its web server on 127.0.0.1 port 80.
 *
 * java -cp stubs/target/classes DeviceStub [port]      (port 50000 when none is given)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceStub extends Thread {

    final DatagramSocket socket;
    /** Files received with LOAD, by name. */
    final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** Values set by commands, under "id@CMD". */
    private final Map<String, String> values = new HashMap<String, String>();
    private String loadId, loadName;
    private int loadSize;
    private ByteArrayOutputStream loadData;

    public DeviceStub(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        DeviceStub device = new DeviceStub(args.length > 0 ? Integer.parseInt(args[0]) : 50000);
        device.serveFiles(80);
        System.out.println("listening on 127.0.0.1:" + device.socket.getLocalPort() + " (UDP) and :80 (HTTP)");
        device.run();
    }

    /** GET /name answers the file received under that name, any other path 404. */
    void serveFiles(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] file = files.get(exchange.getRequestURI().getPath().substring(1));
            System.out.println("GET " + exchange.getRequestURI() + (file == null ? " 404" : " 200"));
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            if (file != null) {
                exchange.getResponseBody().write(file);
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                if (text.startsWith("#")) {
                    System.out.println("got " + show(text));
                    int end = text.indexOf('\r');
                    command(text.substring(1, end < 0 ? text.length() : end), packet.getSocketAddress());
                } else if (loadData != null) {
                    dataPacket(buffer, packet.getSocketAddress());
                }
            } catch (IOException | RuntimeException e) {
                System.out.println(e);
            }
        }
    }

    /** line is a command without its '#' and '\r': [id@]body. */
    private void command(String line, SocketAddress sender) throws IOException {
        String id = "01";
        int at = line.indexOf('@');
        if (at >= 0) {
            id = line.substring(0, at);
            line = line.substring(at + 1);
        }
        int space = line.indexOf(' ');
        String cmd = space < 0 ? line : line.substring(0, space);
        String params = space < 0 ? "" : line.substring(space + 1);
        String reply;
        if (line.isEmpty()) {
            reply = " OK";
        } else if (cmd.endsWith("?")) {
            cmd = cmd.substring(0, cmd.length() - 1);
            String value = values.get(id + "@" + cmd);
            reply = cmd + " " + (value == null ? "ERR 002" : value);
        } else if (cmd.equals("LOAD")) {
            int comma = params.lastIndexOf(',');
            loadSize = Integer.parseInt(params.substring(comma + 1));
            loadName = params.substring(0, comma);
            loadId = id;
            loadData = new ByteArrayOutputStream();
            reply = line + " READY";
        } else {
            values.put(id + "@" + cmd, params);
            reply = line + " OK";
        }
        send("~" + id + "@" + reply + "\r\n", sender);
    }

    /** 2 bytes packet number, 2 bytes payload length + 2, the payload, 2 trailer bytes (not checked). */
    private void dataPacket(byte[] packet, SocketAddress sender) throws IOException {
        int number = (packet[0] & 0xFF) << 8 | packet[1] & 0xFF;
        int length = ((packet[2] & 0xFF) << 8 | packet[3] & 0xFF) - 2;
        System.out.println("got packet " + number + ", " + length + " bytes");
        loadData.write(packet, 4, length);
        send("~" + loadId + "@LOAD " + Integer.toHexString(number).toUpperCase() + " OK\r\n", sender);
        if (loadData.size() >= loadSize) {
            files.put(loadName, loadData.toByteArray());
            loadData = null;
            send("~" + loadId + "@LOAD " + loadName + "," + loadSize + " OK\r\n", sender);
        }
    }

    private void send(String reply, SocketAddress to) throws IOException {
        System.out.println("sent " + show(reply));
        byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    private static String show(String text) {
        return text.replace("\r", "\\r").replace("\n", "\\n");
    }
}
