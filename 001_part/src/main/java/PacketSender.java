import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Sends a file in numbered packets, each sent only after the previous one is acknowledged with
 * "<ID hex> OK".
 */
public class PacketSender {

    private boolean _inSendProcess = false;
    private String _waitingFor = "";
    private final K_Applet _applet;
    private FileInputStream _fileStream;
    private long _size = 0 , _sentSize = 0;
    private int _nextPacketID = 0;
    private int MAX_PACKET_LEN = 50;
    private BufferedReader _br;

    PacketSender(K_Applet applet) {
        _applet = applet;
    }

    boolean handleIncomingMsg(String incomingMsg) {
        // Consumes "READY" or the expected packet acknowledgement; returns false for anything
        // else.
        if (_inSendProcess && isWaitingFor(incomingMsg)) {
            if (_sentSize < _size) {
                sendNextPacket();
            } else {
                _inSendProcess = false;
            }
            return true;
        } else {
            return false;
        }
    }

    boolean inSendProcess() {
        return _inSendProcess;
    }

    boolean isWaitingFor(String incomingMsg) {
        return incomingMsg.contains(_waitingFor);
    }

    private void sendNextPacket() {
        // The length includes the 2 trailer bytes. The frame is 4 header bytes, the data, then 2
        // trailer bytes.
        int nextPacketLen = getNextPacketLen();
        char[] c = new char[nextPacketLen + 4];
        byte[] b = new byte[nextPacketLen + 4];
        b = setHeaderAndChecksum(b, _nextPacketID, nextPacketLen);

        _waitingFor = Integer.toHexString(_nextPacketID).toUpperCase() + " OK";
        _nextPacketID++;
        // Counts data bytes only, excluding the 2 trailer bytes.
        _sentSize += nextPacketLen - 2;

        try {
            _br.read(c, 4, nextPacketLen - 2);
            for (int i = 4; i < c.length - 2; i++) {
                b[i] = (byte) c[i];
            }
            if (_sentSize >= _size) {
                _br.close();
            }
        } catch (IOException ex) {
            _applet.outErr("File Read Error");
        }
        _applet.sendByte(b);
    }

    void SendFile(String fileName) {
        try {
            File file = new File(fileName);
            _fileStream = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(_fileStream));
            SendBuf(br,file.getName(), file.length());
        }catch (FileNotFoundException ex) {
            _applet.outErr("File not Found");
        }
    }
    
    void SendBuf(BufferedReader br, String name, long size){
        _br = br;        
        _size = size;
        _nextPacketID = 1;
        _waitingFor = "READY";
        _inSendProcess = true;
        _sentSize = 0;
        _applet.sendAndRecive("#LOAD " + name + "," + _size + "\r");
    }    

    byte[] fromHexString(String s) {
        byte[] arr = new byte[s.length() / 2];
        for (int start = 0; start < s.length(); start += 2) {
            String thisByte = s.substring(start, start + 2);
            arr[start / 2] = (byte) Integer.parseInt(thisByte, 16);
        }
        return arr;
    }

    private byte[] setHeaderAndChecksum(byte[] b, int nextPacketID, int nextPacketLen) {
        byte[] bTmp = getByteFromInt(nextPacketID);
        b[0] = bTmp[0];
        b[1] = bTmp[1];

        bTmp = getByteFromInt(nextPacketLen);
        b[2] = bTmp[0];
        b[3] = bTmp[1];

        // Fixed trailer value 14 in both bytes.
        b[nextPacketLen + 2] = 14;
        b[nextPacketLen + 3] = 14;

        return b;
    }

    private int getNextPacketLen() {
        // With _size 120, packets 1 and 2 carry 50 bytes and packet 3 carries 20. If _size is an
        // exact multiple, the last packet is empty.
        if (_size / MAX_PACKET_LEN < _nextPacketID) {
            return ((int) _size) % MAX_PACKET_LEN + 2;
        } else {
            return MAX_PACKET_LEN + 2;
        }
    }

    /**
     * Pads to 4 hex digits so that 2 bytes come out big-endian: 300 gives "012C", which is {0x01,
     * 0x2C}. Values of 65536 and above give more bytes, and only the first two are used.
     */
    private byte[] getByteFromInt(int n)
    {

        String s = Integer.toHexString(n);

        if (n < 4096) {
            s = "0" + s;
        }

        if (n < 256) {
            s = "0" + s;
        }

        if (n < 16) {
            s = "0" + s;
        }

        return fromHexString(s);
    }

    private String printArr(byte[] b){
        String ret = "";
        for(int i = 0;i < b.length ; i++){
            ret  += b[i] + ",";
        }
        return ret;
    }

   
}
