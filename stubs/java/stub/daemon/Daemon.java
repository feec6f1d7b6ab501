/*
 * Stand-in for the access-control daemon: listens on a loopback port and prints every message it
 * receives in protobuf text form. It answers the bridge's IDENTIFICATION with its own carrying a
 * random challenge, checks the signed challenge that comes back against the certificate sent with
 * it and prints the verdict; then, on the first connection only, it sends a script file, one
 * SpCoreMessage a line in protobuf text form ('#' starts a comment), with a short pause between
 * lines. After a hang-up it accepts the next connection and identifies again.
 */
package stub.daemon;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.List;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;

import z9.open.niagara.identification.IdentificationHandler;
import z9.open.niagara.protocol.SpCoreFrameCodec;
import z9.spcore.proto.SpCoreProto.Identification;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;

/**
 * Runs the daemon stand-in: {@code Daemon <port> <script file>}.
 */
public final class Daemon
{
    private static final long PAUSE_MILLIS = 500;

    private final OutputStream out;

    private Daemon(final OutputStream out)
    {
        this.out = out;
    }

    public static void main(final String[] args) throws Exception
    {
        List<String> script = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress()))
        {
            System.out.println("daemon stand-in listening on " + server.getLocalSocketAddress());
            while (true)
            {
                try (Socket socket = server.accept())
                {
                    System.out.println("bridge connected from " + socket.getRemoteSocketAddress());
                    new Daemon(socket.getOutputStream()).serve(new BufferedInputStream(socket.getInputStream()), script);
                }
                catch (final IOException e)
                {
                    System.out.println("bridge hung up: " + e);
                }
                script = Collections.emptyList();
            }
        }
    }

    /** Reads and prints the bridge's messages until it hangs up, answering its identification. */
    private void serve(final InputStream in, final List<String> script) throws IOException
    {
        final byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        while (true)
        {
            final SpCoreMessage msg = SpCoreMessage.parseFrom(SpCoreFrameCodec.readFrame(in));
            System.out.println("<- " + TextFormat.printer().emittingSingleLine(true).printToString(msg));
            if (msg.getType() != SpCoreMessage.Type.IDENTIFICATION)
            {
                continue;
            }
            final Identification id = msg.getIdentification();
            if (id.getChallengeSignature().isEmpty())
            {
                send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.IDENTIFICATION)
                    .setIdentification(Identification.newBuilder().setName("daemon-stand-in").setChallenge(ByteString.copyFrom(challenge)))
                    .build());
                continue;
            }
            System.out.println("challenge answer from '" + id.getName() + "': signature "
                + (verified(challenge, id) ? "VERIFIED against its certificate" : "REJECTED"));
            if (!script.isEmpty())
            {
                final Thread player = new Thread(() -> play(script), "script");
                player.setDaemon(true);
                player.start();
            }
        }
    }

    /** True when the identification's signature over {@code challenge} verifies against the certificate it carries. */
    public static boolean verified(final byte[] challenge, final Identification id)
    {
        try
        {
            final Signature verifier = Signature.getInstance(IdentificationHandler.SIGNATURE_ALGORITHM);
            verifier.initVerify(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(id.getCertificate().toByteArray())));
            verifier.update(challenge);
            return verifier.verify(id.getChallengeSignature().toByteArray());
        }
        catch (final GeneralSecurityException e)
        {
            System.out.println("cannot check the signature: " + e);
            return false;
        }
    }

    /** Sends each script line as one message, pausing between lines. */
    private void play(final List<String> script)
    {
        try
        {
            for (final String line : script)
            {
                final String text = line.trim();
                if (text.isEmpty() || text.startsWith("#"))
                {
                    continue;
                }
                Thread.sleep(PAUSE_MILLIS);
                final SpCoreMessage.Builder msg = SpCoreMessage.newBuilder();
                TextFormat.merge(text, msg);
                System.out.println("-> " + text);
                send(msg.build());
            }
            System.out.println("script done");
        }
        catch (final IOException | InterruptedException e)
        {
            System.out.println("script stopped: " + e);
        }
    }

    private synchronized void send(final SpCoreMessage msg) throws IOException
    {
        SpCoreFrameCodec.writeFrame(out, msg.toByteArray());
        out.flush();
    }
}
