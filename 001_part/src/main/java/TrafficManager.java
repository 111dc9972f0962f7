import java.util.LinkedList;

/**
 * Joins datagrams into lines ending in '\r' and queues them. Queued lines go to the waiting sender
 * or, when nothing is waiting, to the applet.
 */
public class TrafficManager implements ListenerObj {

    private String tmpMsgBuffer = "";
    private final K_Applet _applet;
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
    private final LinkedList<String> messages;

    public TrafficManager(K_Applet applet) {
        _applet = applet;
        new IncomingCheckerThread();
        messages = new LinkedList<String>();
    }

    public void handleIncomingMsg(String msg) {

        // A datagram without '\r' is held until a later datagram completes the line.
        tmpMsgBuffer = tmpMsgBuffer + msg;
        if (msg.contains("\r")) {
            synchronized(messages)
            {
                messages.add(tmpMsgBuffer);
            }
            tmpMsgBuffer = "";
            if(_waitingforAnswer) {
            // The applet's monitor is the one sendAndRecive waits on, so notify must hold it.
            synchronized(_applet)
                {
                _notified = true;
                _applet.notify();
                }
            }

        
    }



    }


    /**
     * Returns null when the queue is empty.
     */
    public String getMsg() {

        synchronized(messages)
        {
            if(!messages.isEmpty())
            {
                return messages.poll();
            }
        }
        return null;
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

                    synchronized(messages)
                    {
                        // Lines are kept while a request is waiting, so a reply is not sent to the
                        // page as an unsolicited event.
                        while(!_waitingforAnswer && !messages.isEmpty())
                        {
                            _applet.handleIncomingMsg(messages.poll());
                        }
                    }
                
            }
        }
    }
}
