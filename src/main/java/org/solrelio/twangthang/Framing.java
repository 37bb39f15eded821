package org.solrelio.twangthang;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The frame format of a link, the same at both ends: a 2-byte big-endian
 * length, then that many bytes. An empty packet is a frame too.
 */
final class Framing {

    private Framing() {}

    /** Writes one packet as one frame. */
    static void write(final OutputStream out, final byte[] packet) throws IOException {
        byte[] frame = new byte[2 + packet.length];
        frame[0] = (byte) (packet.length >>> 8);
        frame[1] = (byte) packet.length;
        System.arraycopy(packet, 0, frame, 2, packet.length);
        out.write(frame);
        out.flush();
    }

    /**
     * The next packet, or null where the stream ends before a frame begins;
     * a stream that ends inside a frame throws.
     */
    static byte[] read(final InputStream in) throws IOException {
        int hi = in.read();
        if (hi < 0) {
            return null;
        }
        // DataInputStream reads straight through, buffering nothing of the next frame
        DataInputStream d = new DataInputStream(in);
        byte[] packet = new byte[(hi << 8) | d.readUnsignedByte()];
        d.readFully(packet);
        return packet;
    }
}
