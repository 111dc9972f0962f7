import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Single UDP endpoint shared by the applet; incoming datagrams go to the listener set by listen(),
 * outgoing ones to _ip:_port.
 */
public class CommunicationLayer {

    private static CommunicationLayer _instance = null;

    private UDPServerThread _listenThread;

    private DatagramSocket udpSocket;

    private ListenerObj _listener;

    private String _ip = "192.168.1.39";
    private int _port = 50000;

    private boolean _threadIsRunning = false;

    private CommunicationLayer() {
    }

    //SingleTon
    public static CommunicationLayer getInstance() {
        if (_instance == null) {
            _instance = new CommunicationLayer();
        }
        return _instance;
    }

    /**
     * Empty strings keep the current ip or port. A non-numeric port throws NumberFormatException
     * before any socket is made.
     */
    public boolean connect(String ip, String port) {

        if (!port.equals("")) {
            _port = Integer.parseInt(port);
        }
        if (!ip.equals("")) {
            _ip = ip;
        }

        try {
            // Unbound local socket; the peer address is applied per packet in sendByte, not fixed
            // here.
            udpSocket = new DatagramSocket();
        } catch (Exception ex) {
            System.out.println("connection fail");
            return false;
        }
        return true;
    }

    public void disConnect() {

        if (udpSocket != null) {
            // The receive loop checks _finished only after receive returns; closing the socket
            // below makes a blocked receive throw, so the loop can see the flag and exit.
            _listenThread._finished = true;
            for (int i = 0; i < 1000000000; i++) {
            }
            udpSocket.close();
            _threadIsRunning = false;
        }
    }

    public void listen(ListenerObj listener) {

        // Only the first call after a connect starts a receiver thread; later calls leave the
        // earlier listener in place.
        if (!_threadIsRunning) {
            _listener = listener;
            _listenThread = new UDPServerThread(udpSocket);
            _threadIsRunning = true;
        }
    }

    /**
     * Resolves _ip on every send. Any failure, including a null socket before connect, is reported
     * as false.
     */
    public boolean sendByte(byte[] data) {
        try {
            DatagramPacket dp = new DatagramPacket(
                    data,
                    data.length,
                    InetAddress.getByName(_ip),
                    _port);
            udpSocket.send(dp);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private void incomingMsg(String msg) {
        _listener.handleIncomingMsg(msg);
    }

    public boolean sendStr(String data) {
        byte[] buf = data.getBytes();
        return sendByte(buf);
    }

    private class UDPServerThread extends Thread {

        private DatagramSocket _dSocket;
        public volatile boolean _finished = false;

        private UDPServerThread() {
        }

        private UDPServerThread(DatagramSocket udpSocket) {
            _dSocket = udpSocket;
            start();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[2048];
            // One buffer is reused for every datagram, so each message must be turned into a
            // String before the next receive.
            while (!_finished) {
                DatagramPacket incoming
                        = new DatagramPacket(buffer, buffer.length);
                try {
                    _dSocket.receive(incoming);
                } catch (Exception ex) {
                }
                // After a failed receive, incoming still has length 2048, so without this check a
                // closed socket would hand the listener a whole buffer.
                if (!_finished) {
                    incomingMsg(new String(buffer, 0, incoming.getLength()));
                }
            }
        }
    }
}
