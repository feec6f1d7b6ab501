/*
 * Holds this side's name and the key and certificate loaded from a PKCS12 keystore. It builds the
 * IDENTIFICATION that opens a session and answers the daemon's identification: a challenge there
 * is answered by another IDENTIFICATION carrying the challenge signed with the key and the
 * certificate, and the session counts as online once the daemon's identification is handled.
 */
package z9.open.niagara.identification;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

import com.google.protobuf.ByteString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.spcore.proto.SpCoreProto.Identification;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;

/**
 * This side of the bilateral identification.
 */
public final class IdentificationHandler
{
    private static final Logger log = LoggerFactory.getLogger(IdentificationHandler.class);

    /** The algorithm the challenge is signed with; the daemon verifies with the same. */
    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private final String name;
    private final PrivateKey key;
    private final Certificate certificate;

    /** What the daemon's identification calls for. */
    public static final class PeerResult
    {
        /** The answer to send, or null when the daemon asked no challenge. */
        public final SpCoreMessage challengeResponse;
        /** True once the session is online. */
        public final boolean online;

        PeerResult(final SpCoreMessage challengeResponse, final boolean online)
        {
            this.challengeResponse = challengeResponse;
            this.online = online;
        }
    }

    /** Loads the first key entry of the PKCS12 keystore at {@code keystorePath}. */
    public IdentificationHandler(final String name, final String keystorePath, final char[] password)
        throws IOException, GeneralSecurityException
    {
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath))
        {
            ks.load(in, password);
        }
        final String alias = ks.aliases().nextElement();
        this.name = name;
        this.key = (PrivateKey) ks.getKey(alias, password);
        this.certificate = ks.getCertificate(alias);
    }

    /** The IDENTIFICATION that opens a session, naming this side. */
    public SpCoreMessage buildIdentification()
    {
        return message(Identification.newBuilder().setName(name));
    }

    /** Handles the daemon's identification: answers its challenge, if any, and reports the session online. */
    public PeerResult onPeerIdentification(final Identification peer)
    {
        log.info("daemon identified as '{}'", peer.getName());
        if (peer.getChallenge().isEmpty())
        {
            return new PeerResult(null, true);
        }
        try
        {
            final Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
            signer.initSign(key);
            signer.update(peer.getChallenge().toByteArray());
            return new PeerResult(message(Identification.newBuilder().setName(name)
                .setChallengeSignature(ByteString.copyFrom(signer.sign()))
                .setCertificate(ByteString.copyFrom(certificate.getEncoded()))), true);
        }
        catch (final GeneralSecurityException e)
        {
            throw new IllegalStateException("cannot sign the identification challenge", e);
        }
    }

    private static SpCoreMessage message(final Identification.Builder identification)
    {
        return SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.IDENTIFICATION).setIdentification(identification).build();
    }
}
