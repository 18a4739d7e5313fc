/*
 * Base for block codecs that stream bytes through a per-pass Context: subclass encode and decode
 * write output into the context buffer, grown by ensureBufferSize, and readResults drains it. The
 * whole-array encode and decode use a fresh Context, feed all input, make a second call with
 * length -1, then copy out what lies between readPos and pos.
 */
package g.a.a.a.b;

import java.util.Arrays;

public abstract class BaseNCodec {
    /**
     * Mutable state for one pass; pos is where the next output byte goes and readPos where
     * readResults next reads.
     */
    public static class Context {
        public byte[] buffer;
        public int currentLinePos;
        public boolean eof;
        public int ibitWorkArea;
        public int modulus;
        public int pos;
        public int readPos;

        public Context() {
        }

        @Override
        public String toString() {
            // there is no long work area, so it is always shown as 0
            return String.format("%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, modulus=%s, pos=%s, readPos=%s]", Context.class.getSimpleName(), Arrays.toString(this.buffer), this.currentLinePos, this.eof, this.ibitWorkArea, 0L, this.modulus, this.pos, this.readPos);
        }
    }

    public BaseNCodec(int unencodedBlockSize,  int encodedBlockSize,
                         int lineLength, int chunkSeparatorLength) {
        this.unencodedBlockSize = unencodedBlockSize;
        this.encodedBlockSize = encodedBlockSize;
        boolean useChunking = lineLength > 0 && chunkSeparatorLength > 0;
        // Rounds down to whole encoded blocks, e.g. 10 with block size 4 gives 8; zero means no
        // line breaks when either length is not positive.
        this.lineLength = useChunking ? (lineLength / encodedBlockSize) * encodedBlockSize : 0;
        this.chunkSeparatorLength = chunkSeparatorLength;
        this.pad = 61;
    }

    public final byte pad;
    public final int unencodedBlockSize;
    public final int encodedBlockSize;
    public final int lineLength;
    public final int chunkSeparatorLength;

    public abstract void encode(byte[] input, int offset, int length, Context context);

    public abstract void decode(byte[] input, int offset, int length, Context context);

    /**
     * Allocates 8192 bytes on first use and resets both positions; otherwise doubles once when
     * fewer than size bytes remain, so a request bigger than the current length may still not fit.
     */
    public byte[] ensureBufferSize(int size, Context context) {
        if (context.buffer == null) {
            context.buffer = new byte[8192];
            context.pos = 0;
            context.readPos = 0;
        } else if (context.buffer.length - context.pos < size) {
            byte[] b = new byte[context.buffer.length * 2];
            System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
            context.buffer = b;
        }
        return context.buffer;
    }

    /**
     * Copies up to bAvail pending bytes and drops the buffer once all are read; with no buffer,
     * returns -1 if eof is set, else 0.
     */
    public int readResults(byte[] b, int bPos, int bAvail, Context context) {
        if (context.buffer != null) {
            int len = Math.min(context.pos - context.readPos, bAvail);
            System.arraycopy(context.buffer, context.readPos, b, bPos, len);
            context.readPos += len;
            if (context.readPos >= context.pos) {
                context.buffer = null;
            }
            return len;
        } else if (context.eof) {
            return -1;
        } else {
            return 0;
        }
    }

    public byte[] encode(byte[] pArray) {
        if (pArray == null || pArray.length == 0) {
            return pArray;
        }
        Context context = new Context();
        encode(pArray, 0, pArray.length, context);
        encode(pArray, 0, -1, context);
        // Sized to the exact unread span, so the single readResults call below drains everything.
        byte[] buf = new byte[context.pos - context.readPos];
        readResults(buf, 0, buf.length, context);
        return buf;
    }

    public byte[] decode(byte[] pArray) {
        if (pArray == null || pArray.length == 0) {
            return pArray;
        }
        Context context = new Context();
        decode(pArray, 0, pArray.length, context);
        decode(pArray, 0, -1, context);
        byte[] result = new byte[context.pos - context.readPos];
        readResults(result, 0, result.length, context);
        return result;
    }
}
