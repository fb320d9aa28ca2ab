/*
 * Static helpers read unsigned little-endian integers from a byte array and compare an ASCII tag.
 */
package soundfont.reader;

import java.io.IOException;

/**
 * Little-endian readers for the RIFF chunks of a bank.
 */
abstract class ByteReader {

    /**
     * For example, bytes 0x34, 0x12 give 0x1234.
     */
    static int readUint16(byte[] b, int offset) {
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8;
    }

    static long readUint32(byte[] b, int offset) {
        // The long cast keeps bytes FF FF FF FF as 4294967295 rather than -1.
        return readUint16(b, offset) | (long) readUint16(b, offset + 2) << 16;
    }

    static void checkTag(String tag, byte[] b, int length) throws IOException {
        String found = new String(b, 0, length, "US-ASCII");
        if (!found.equals(tag)) {
            throw new IOException("expected " + tag + " got " + found);
        }
    }
}
