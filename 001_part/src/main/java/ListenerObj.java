/**
 * Receives each incoming datagram as text.
 */
public interface ListenerObj {
    public void handleIncomingMsg(String msg);
}
