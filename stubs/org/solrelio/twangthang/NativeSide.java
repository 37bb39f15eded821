package org.solrelio.twangthang;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the app's native side, which is not in this repository: a Robolectric shadow
 * that receives BtBridge's four native callbacks. Each one is printed as one line, bytes in
 * lower-case hex, and queued so that its caller can wait for it.
 */
@Implements(BtBridge.class)
public class NativeSide {

    /** The lines received and not yet taken. */
    public static final LinkedBlockingQueue<String> LINES = new LinkedBlockingQueue<>();

    /** The next line, waiting up to five seconds; null if none came. */
    public static String next() throws InterruptedException {
        return LINES.poll(5, TimeUnit.SECONDS);
    }

    @Implementation
    protected static void onScanResult(String address, byte[] packet, int rssi) {
        tell("onScanResult " + address + " " + hex(packet) + " " + rssi);
    }

    @Implementation
    protected static void onLinkOpened(long link, String label) {
        tell("onLinkOpened " + link + " " + label);
    }

    @Implementation
    protected static void onLinkPacket(long link, byte[] packet) {
        tell("onLinkPacket " + link + " " + hex(packet));
    }

    @Implementation
    protected static void onLinkClosed(long link) {
        tell("onLinkClosed " + link);
    }

    private static void tell(String line) {
        System.out.println(line);
        LINES.add(line);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
