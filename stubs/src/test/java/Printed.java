import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Test helper: keeps what is printed, where the page window shows the applets' calls, so that a test
 * can wait for a call.
 */
public class Printed {

    private static final ByteArrayOutputStream text = new ByteArrayOutputStream();

    static {
        System.setOut(new PrintStream(new FilterOutputStream(System.out) {
            @Override
            public void write(int b) throws IOException {
                text.write(b);
                super.write(b);
            }
        }, true));
    }

    public static void clear() {
        text.reset();
    }

    /** Waits up to millis for what to be printed since the last clear(). */
    public static boolean waitFor(String what, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!text.toString().contains(what)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
