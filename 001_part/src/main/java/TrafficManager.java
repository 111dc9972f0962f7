import java.util.LinkedList;

/**
 * Joins datagrams into lines ending in '\r' and queues them. Queued lines go to the waiting sender
 * or, when nothing is waiting, to the applet.
 */
public class TrafficManager implements ListenerObj {

    private String tmpMsgBuffer = "";
    private final K_Applet _kon;
    private boolean _waitingforAnswer = false;
    public boolean getNotified() {
        return _notified;
    }

    public void setNotified( boolean notified) {
        _notified = notified;
    }
    private boolean _notified = false;

    public void set_waitingforAnswer(boolean waitingforAnswer) {
        _waitingforAnswer = waitingforAnswer;
    }

    public boolean get_waitingforAnswer() {
        return _waitingforAnswer;
    }
    private final LinkedList<String> messeges;

    public TrafficManager(K_Applet kon) {
        _kon = kon;
        new IncomingCheckerThread();
        messeges = new LinkedList<String>();
    }

    public void handleIncomingMsg(String msg) {

        // A datagram without '\r' is held until a later datagram completes the line.
        tmpMsgBuffer = tmpMsgBuffer + msg;
        if (msg.contains("\r")) {
            synchronized(messeges)
            {
                messeges.add(tmpMsgBuffer);
            }
            tmpMsgBuffer = "";
            if(_waitingforAnswer) {
            // The applet's monitor is the one sendAndRecive waits on, so notify must hold it.
            synchronized(_kon)
                {
                _notified = true;
                _kon.notify();
                }
            }

        
    }



    }


    /**
     * Returns null when the queue is empty.
     */
    public String getMsg() {

        String ret = null;

        synchronized(messeges)
        {
            if(!messeges.isEmpty())
            {
                return messeges.poll();
            }
        }
        return ret;
    }

    private class IncomingCheckerThread extends Thread {


        private final long _interval = 100;

        private IncomingCheckerThread() {
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            while (true) {

                try {
                    synchronized (this) {
                        wait(_interval);
                    }
                } catch (InterruptedException ex) {
                }

                    synchronized(messeges)
                    {
                        // Lines are kept while a request is waiting, so a reply is not sent to the
                        // page as an unsolicited event.
                        while(!_waitingforAnswer && !messeges.isEmpty())
                        {
                            _kon.handleIncomingMsg(messeges.poll());
                        }
                    }
                
            }
        }
    }
}
