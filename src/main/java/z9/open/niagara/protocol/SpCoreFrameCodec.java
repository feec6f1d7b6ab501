/*
 * Frames SPCore messages on a stream: each frame is a 4-byte big-endian body length followed by
 * the body. A stream that ends before a whole frame is read is an IOException.
 */
package z9.open.niagara.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes length-prefixed frames.
 */
public final class SpCoreFrameCodec
{
    private SpCoreFrameCodec()
    {
        // static utility
    }

    /** Reads one frame's body; end of stream, even between frames, throws an {@link java.io.EOFException}. */
    public static byte[] readFrame(final InputStream in) throws IOException
    {
        final DataInputStream data = new DataInputStream(in);
        final int length = data.readInt();
        if (length < 0)
        {
            throw new IOException("negative frame length " + length);
        }
        final byte[] body = new byte[length];
        data.readFully(body);
        return body;
    }

    /** Writes one frame; the caller flushes. */
    public static void writeFrame(final OutputStream out, final byte[] body) throws IOException
    {
        final DataOutputStream data = new DataOutputStream(out);
        data.writeInt(body.length);
        data.write(body);
    }
}
