/*
 * Checks BaseNCodec's whole-array paths through a minimal hex subclass, in which one byte encodes
 * to two ASCII hex digits and two digits decode to one byte. It covers a round trip of 5000 random
 * bytes and the empty and null inputs. It also covers the default 8192-byte buffer and its
 * doubling, and how readResults drains the buffer and then reports the end of the stream.
 */
package g.a.a.a.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * BaseNCodec's whole-array encode and decode, its buffer and its results, through a tiny
 * hex codec that only this test holds.
 */
public class BaseNCodecTest {
    static final class Hex extends BaseNCodec {
        Hex() {
            super(1, 2, 0, 0);
        }

        @Override
        public void encode(byte[] input, int offset, int length, Context context) {
            // A negative length marks end of input and writes nothing, because the loop then runs
            // zero times.
            context.eof = length < 0;
            for (int i = offset; i < offset + length; i++) {
                byte[] buffer = ensureBufferSize(2, context);
                // High nibble first: 'h' is 0x68, so it encodes as '6' then '8'.
                buffer[context.pos++] = (byte) Character.forDigit((input[i] >> 4) & 15, 16);
                buffer[context.pos++] = (byte) Character.forDigit(input[i] & 15, 16);
            }
        }

        @Override
        public void decode(byte[] input, int offset, int length, Context context) {
            context.eof = length < 0;
            // Reads whole digit pairs only; an odd trailing digit is dropped.
            for (int i = offset; i + 1 < offset + length; i += 2) {
                ensureBufferSize(1, context)[context.pos++] = (byte) (Character.digit(input[i], 16) << 4 | Character.digit(input[i + 1], 16));
            }
        }
    }

    @Test
    public void encodeAndDecodeWholeArrays() {
        Hex hex = new Hex();
        assertEquals("6869", new String(hex.encode("hi".getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII));
        byte[] large = new byte[5000];
        new Random(1).nextBytes(large);
        assertEquals(10000, hex.encode(large).length);
        assertArrayEquals(large, hex.decode(hex.encode(large)));
        byte[] empty = new byte[0];
        // Empty input comes back as the very same array, not a copy.
        assertSame(empty, hex.encode(empty));
        assertSame(empty, hex.decode(empty));
        assertNull(hex.decode(null));
    }

    @Test
    public void bufferGrowsAndResultsDrain() {
        Hex hex = new Hex();
        BaseNCodec.Context context = new BaseNCodec.Context();
        assertEquals(8192, hex.ensureBufferSize(1, context).length);
        context.buffer[0] = 7;
        context.pos = 8190;
        // pos 8190 plus 4 exceeds 8192, so the buffer doubles to 16384 and keeps its contents.
        byte[] grown = hex.ensureBufferSize(4, context);
        assertEquals(16384, grown.length);
        assertEquals(7, grown[0]);

        context.pos = 3;
        byte[] out = new byte[2];
        // With pos 3, a read takes 2 bytes and the next takes the remaining 1; emptying the buffer
        // drops it to null.
        assertEquals(2, hex.readResults(out, 0, 2, context));
        assertEquals(1, hex.readResults(out, 0, 2, context));
        assertNull(context.buffer);
        assertEquals(0, hex.readResults(out, 0, 2, context));
        context.eof = true;
        // Once eof is set, an empty buffer reads -1 instead of 0.
        assertEquals(-1, hex.readResults(out, 0, 2, context));
        assertTrue(context.toString().contains("eof=true, ibitWorkArea=0, lbitWorkArea=0"));
    }
}
