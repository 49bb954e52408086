/*
 * Checks the header that RtpPacketUtil.wrap puts before its payload and how the sequence counter
 * wraps. Each test calls reset first, so its first packet has sequence 0.
 */
package uni.fs.io.bwaudio.cloud.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class RtpPacketUtilTest {

    @Test
    public void wrapPutsTheRtpHeaderBeforeThePayload() {
        RtpPacketUtil.reset();
        ByteBuffer first = ByteBuffer.wrap(RtpPacketUtil.wrap(new byte[] {1, 2, 3, 4}, 3));
        ByteBuffer second = ByteBuffer.wrap(RtpPacketUtil.wrap(new byte[] {5}, 1));

        // 16 header bytes plus 3 payload bytes: only as many bytes as the length argument names
        // are copied, not all 4.
        assertEquals(19, first.capacity());
        assertEquals((byte) 0x80, first.get(0));
        assertEquals((byte) 0x8E, first.get(1));
        assertEquals(0, first.getShort(2));
        assertEquals(1, second.getShort(2));
        // The timestamps of consecutive packets differ by 2350.
        assertEquals(2350, second.getInt(4) - first.getInt(4));
        // Header bytes 8 to 15 must equal these fixed values; the payload comes right after them.
        assertArrayEquals(new byte[] {125, -105, 25, -29, 0, 0, 0, 0, 1, 2, 3}, Arrays.copyOfRange(first.array(), 8, 19));
        // A length of 0 gives null.
        assertNull(RtpPacketUtil.wrap(new byte[] {1}, 0));
    }

    @Test
    public void sequenceRestartsAtZeroAfter65534() {
        RtpPacketUtil.reset();
        byte[] packet = null;
        // 65535 calls end on sequence 65534, and the next packet comes back to 0, so 65535 is
        // never used.
        for (int i = 0; i < 0xffff; i++) {
            packet = RtpPacketUtil.wrap(new byte[] {0}, 1);
        }
        assertEquals(65534, ByteBuffer.wrap(packet).getShort(2) & 0xffff);
        assertEquals(0, ByteBuffer.wrap(RtpPacketUtil.wrap(new byte[] {0}, 1)).getShort(2));
    }
}
