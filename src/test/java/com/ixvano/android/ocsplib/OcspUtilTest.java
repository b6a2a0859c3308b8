/*
 * Tests the OCSP library end to end on the loopback address. Each test serves HTTPS with a leaf
 * certificate made by TestPki with ocspUrl, and a local responder answers status queries from the
 * shared revoked and unknown serial sets, according to the current mode. setUp starts the
 * responder and clears the library's cache before each test, and tearDown stops it, so hit counts
 * and cached results do not carry over between tests. The cases cover status reporting, caching,
 * refusal during the TLS handshake, the flag that ignores OCSP errors, malformed or wrongly signed
 * answers, pinning setup and the socket line reader.
 */
package com.ixvano.android.ocsplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.ixvano.android.ocsplib.exception.OcspLibraryException;
import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.testing.AndroidHost;
import com.ixvano.testing.TestPki;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/** OCSP checks against an HTTPS server and an OCSP responder on 127.0.0.1, both built with BouncyCastle. */
@RunWith(AndroidHost.class)
public class OcspUtilTest {
    /**
     * Started fresh for each test; a test may stop it early to make the responder unreachable.
     */
    private HttpServer responder;
    /**
     * Counts the requests the responder receives, so a test can tell a cached answer from one
     * fetched over the network.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Concurrent sets, because the responder's handler thread reads them while the test thread
     * fills them; a serial in neither set is answered as good.
     */
    private final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
    private final Set<BigInteger> unknown = ConcurrentHashMap.newKeySet();
    /** "sign" answers signed by the CA; "garbage" answers bytes that are no OCSP response; "forged" signs with another key;
     *  "server" signs with a server certificate that the CA issued, not one for OCSP signing. */
    private volatile String mode = "sign";
    private String ocspUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build ocspUrl.
        responder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        responder.createContext("/", exchange -> {
            hits.incrementAndGet();
            // OCSP over POST carries the DER request in the body; over GET it is URL-encoded
            // base64 in the path, after the leading slash that substring(1) drops.
            byte[] request = "POST".equals(exchange.getRequestMethod())
                    ? exchange.getRequestBody().readAllBytes()
                    : Base64.getDecoder().decode(URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), "UTF-8"));
            byte[] body;
            try {
                // In garbage mode the reply is plain text that no OCSP parser accepts; otherwise
                // the request is parsed and answered by answer().
                body = "garbage".equals(mode) ? "not an OCSP response".getBytes() : answer(new OCSPReq(request));
            } catch (Exception e) {
                // Wrapped because the handler may only throw IOException.
                throw new IOException(e);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/ocsp-response");
            // The length is known, so the body is sent with a fixed Content-Length instead of
            // chunking.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        responder.start();
        ocspUrl = "http://127.0.0.1:" + responder.getAddress().getPort();
        // The cache is cleared after init so that a result from an earlier test cannot answer this
        // one.
        OcspUtil.init(ApplicationProvider.getApplicationContext());
        OcspUtil.deleteCache();
    }

    @After
    public void tearDown() {
        responder.stop(0);
    }

    private byte[] answer(OCSPReq request) throws Exception {
        // By default the CA itself is the responder: it is named in the response ID and is the
        // only certificate enclosed.
        X509CertificateHolder ca = new X509CertificateHolder(TestPki.CA.getEncoded());
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(TestPki.CA.getSubjectX500Principal().getEncoded())));
        Date now = new Date();
        for (Req req : request.getRequestList()) {
            BigInteger serial = req.getCertID().getSerialNumber();
            // Revoked wins if a serial is in both sets; the revocation time is now, with reason
            // code 1.
            CertificateStatus status = revoked.contains(serial) ? new RevokedStatus(now, 1)
                    : unknown.contains(serial) ? new UnknownStatus() : CertificateStatus.GOOD;
            // Each answer is valid from 60,000 ms before now to 3,600,000 ms after, that is one
            // minute back and one hour ahead.
            builder.addResponse(req.getCertID(), status, new Date(now.getTime() - 60_000L), new Date(now.getTime() + 3_600_000L));
        }
        // In forged mode a fresh key signs, so the signature does not match the CA certificate
        // sent with the answer.
        PrivateKey key = "forged".equals(mode) ? TestPki.newKeys().getPrivate() : TestPki.CA_KEYS.getPrivate();
        // The response ID still names the CA, while the enclosed certificate and the signing key
        // are the leaf's.
        if ("server".equals(mode)) {
            TestPki.Leaf server = TestPki.leaf("not-a-responder", null);
            key = server.keys.getPrivate();
            ca = new X509CertificateHolder(server.cert.getEncoded());
        }
        // Wrapped in a SUCCESSFUL outer status, so the outer status alone never marks these
        // answers as failed.
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), new X509CertificateHolder[] {ca}, now)).getEncoded();
    }

    private static String url(HttpsServer server) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void verifyUrlReportsGoodRevokedAndUnknown() throws Exception {
        TestPki.Leaf good = TestPki.leaf("good", ocspUrl);
        TestPki.Leaf bad = TestPki.leaf("revoked", ocspUrl);
        TestPki.Leaf other = TestPki.leaf("unknown", ocspUrl);
        revoked.add(bad.cert.getSerialNumber());
        unknown.add(other.cert.getSerialNumber());
        // Each leaf serves on its own port, and the finally block stops them all even when an
        // assertion fails.
        HttpsServer[] servers = {good.serve(), bad.serve(), other.serve()};
        try {
            assertEquals(OcspUtil.STATUS_GOOD, OcspUtil.verifyUrl(url(servers[0]), false));
            assertEquals(OcspUtil.STATUS_REVOKED, OcspUtil.verifyUrl(url(servers[1]), false));
            assertEquals(OcspUtil.STATUS_UNKNOWN, OcspUtil.verifyUrl(url(servers[2]), false));
        } finally {
            for (HttpsServer s : servers) s.stop(0);
        }
    }

    @Test
    public void secondCheckIsAnsweredFromTheCache() throws Exception {
        HttpsServer server = TestPki.leaf("cached", ocspUrl).serve();
        try {
            assertEquals(OcspUtil.STATUS_GOOD, OcspUtil.verifyUrl(url(server), true));
            // The first check makes one request; the count still being 1 after the second check
            // shows it was answered without a request.
            assertEquals(1, hits.get());
            assertEquals(OcspUtil.STATUS_GOOD, OcspUtil.verifyUrl(url(server), true));
            assertEquals(1, hits.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void connectionRefusesARevokedServerDuringTheHandshake() throws Exception {
        TestPki.Leaf bad = TestPki.leaf("revoked-connect", ocspUrl);
        revoked.add(bad.cert.getSerialNumber());
        HttpsServer goodServer = TestPki.leaf("good-connect", ocspUrl).serve();
        HttpsServer badServer = bad.serve();
        try {
            HttpsURLConnection ok = (HttpsURLConnection) new URL(url(goodServer)).openConnection();
            // The good certificate passes during connect, and the plain connection then reads
            // status 200.
            new OcspURLConnection(ok).connect();
            assertEquals(200, ok.getResponseCode());

            HttpsURLConnection refused = (HttpsURLConnection) new URL(url(badServer)).openConnection();
            // The revoked certificate makes the handshake itself fail, before any HTTP exchange.
            assertThrows(SSLHandshakeException.class, () -> new OcspURLConnection(refused).connect());
        } finally {
            goodServer.stop(0);
            badServer.stop(0);
        }
    }

    @Test
    public void ignoreErrorFlagPassesWhenTheResponderIsDown() throws Exception {
        HttpsServer server = TestPki.leaf("responder-down", ocspUrl).serve();
        // Stopped before any check, so every OCSP lookup in this test fails to connect.
        responder.stop(0);
        try {
            HttpsURLConnection strict = (HttpsURLConnection) new URL(url(server)).openConnection();
            // Without flags an unreachable responder fails the handshake; with
            // FLAG_IGNORE_OCSP_ERROR the same server connects.
            assertThrows(SSLHandshakeException.class, () -> new OcspURLConnection(strict).connect());

            HttpsURLConnection lenient = (HttpsURLConnection) new URL(url(server)).openConnection();
            new OcspURLConnection(lenient).connect(OcspUtil.FLAG_IGNORE_OCSP_ERROR);
            assertEquals(200, lenient.getResponseCode());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void malformedOrForgedResponsesAreRefused() throws Exception {
        HttpsServer server = TestPki.leaf("refused", ocspUrl).serve();
        try {
            // mode is volatile because the responder thread reads it while this thread changes it
            // between checks.
            mode = "garbage";
            assertThrows(OcspLibraryException.class, () -> OcspUtil.verifyUrl(url(server), false));
            mode = "forged";
            assertThrows(OcspLibraryException.class, () -> OcspUtil.verifyUrl(url(server), false));
            mode = "server";
            assertThrows(OcspLibraryException.class, () -> OcspUtil.verifyUrl(url(server), false));
            // The same answer signed by the leaf is accepted with FLAG_IGNORE_OCSP_ERROR and
            // reported as good.
            assertEquals(OcspUtil.STATUS_GOOD, OcspUtil.verifyUrl(url(server), false, OcspUtil.FLAG_IGNORE_OCSP_ERROR));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedPinningInitLeavesPinningOff() {
        // Init with 0 is rejected as a parameter error, and pinning must then read as off.
        assertThrows(OcspParameterException.class, () -> OcspUtil.init(ApplicationProvider.getApplicationContext(), 0));
        assertFalse(OcspUtil.isPinningCertificatesEnabled());
    }

    @Test
    public void socketStreamJoinsACrLfSplitAcrossReadsAndReadsHighBytes() throws Exception {
        try (ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
             SocketChannel client = SocketChannel.open(listener.getLocalAddress());
             SocketChannel peer = listener.accept()) {
            // Non-blocking, so the reader gets the bytes in two separate arrivals.
            client.configureBlocking(false);
            InputStreamEx in = new InputStreamEx(client);
            // The first write ends in a lone CR, and the LF comes 300 ms later, so the reader must
            // hold the CR and join it with the next read.
            peer.write(ByteBuffer.wrap("HTTP/1.1 200 OK\r".getBytes()));
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                    peer.write(ByteBuffer.wrap(new byte[] {'\n', 'X', '\r', '\n', (byte) 0xFF}));
                } catch (Exception ignored) {
                }
            }).start();
            // The CR LF is stripped from the returned line.
            assertEquals("HTTP/1.1 200 OK", in.readLine());
            assertEquals("X", in.readLine());
            // 0xFF must come back as 255, not as a sign-extended -1, which read() keeps for end of
            // stream.
            assertEquals(0xFF, in.read());
        }
    }
}
