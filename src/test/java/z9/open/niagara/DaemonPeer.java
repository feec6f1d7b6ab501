/*
 * The daemon's end of a loopback session, for tests: sends messages written in protobuf text form
 * and reads the bridge's framed messages.
 */
package z9.open.niagara;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;

import stub.daemon.Daemon;
import z9.open.niagara.protocol.SpCoreFrameCodec;
import z9.spcore.proto.SpCoreProto.Identification;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;

public final class DaemonPeer implements AutoCloseable
{
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    public DaemonPeer(final Socket socket) throws IOException
    {
        socket.setSoTimeout(5000);
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    /** Sends one SpCoreMessage given in protobuf text form. */
    public void send(final String text) throws IOException
    {
        final SpCoreMessage.Builder msg = SpCoreMessage.newBuilder();
        TextFormat.merge(text, msg);
        sendFrame(msg.build().toByteArray());
    }

    public void sendFrame(final byte[] body) throws IOException
    {
        SpCoreFrameCodec.writeFrame(out, body);
        out.flush();
    }

    /** The next message. */
    public SpCoreMessage next() throws IOException
    {
        return SpCoreMessage.parseFrom(SpCoreFrameCodec.readFrame(in));
    }

    /** The next message of {@code type}, skipping others. */
    public SpCoreMessage read(final SpCoreMessage.Type type) throws IOException
    {
        SpCoreMessage msg;
        do
        {
            msg = next();
        }
        while (msg.getType() != type);
        return msg;
    }

    /** Plays the daemon's identification: challenges the bridge and checks its signed answer against its certificate. */
    public boolean identify() throws IOException
    {
        read(SpCoreMessage.Type.IDENTIFICATION);
        final byte[] challenge = "a challenge of the test daemon".getBytes("UTF-8");
        sendFrame(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.IDENTIFICATION)
            .setIdentification(Identification.newBuilder().setChallenge(ByteString.copyFrom(challenge))).build().toByteArray());
        return Daemon.verified(challenge, read(SpCoreMessage.Type.IDENTIFICATION).getIdentification());
    }

    @Override
    public void close() throws IOException
    {
        socket.close();
    }
}
