package com.ixvano.testing;

import com.ixvano.stubs.AndroidCAStoreProvider;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** One test CA per JVM, trusted by the JVM's default TLS and served by the AndroidCAStore stand-in. */
public final class TestPki {
    public static final KeyPair CA_KEYS;
    public static final X509Certificate CA;
    /**
     * Serials start at the class-load time in milliseconds and rise by one per certificate, so
     * certificates made in one run never share a serial.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    static {
        try {
            CA_KEYS = newKeys();
            // The CA is self-signed: with ca=true, sign() uses the subject as issuer and signs
            // with the CA's own private key.
            CA = sign(new X500Name("CN=Test Root CA,O=Photo Collection Tests"), CA_KEYS, null, true);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("test-ca", CA);
            File file = File.createTempFile("test-trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The password "changeit" must match the trustStorePassword property set below.
                trust.store(out, "changeit".toCharArray());
            }
            // These properties make trust managers initialised with a null KeyStore see the test
            // CA; AndroidCAStoreProvider's load builds such a trust manager.
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            // Connections using the default context or HttpsURLConnection's default factory then
            // accept only certificates that chain to the test CA.
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            // Installed after the trust-store properties are set, so when its store is loaded it
            // lists the test CA.
            AndroidCAStoreProvider.install();
        } catch (Exception e) {
            // A failure here fails the class load, and every later use of TestPki then throws
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each call makes a new 2048-bit pair, so every leaf has its own key.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A server certificate for 127.0.0.1 issued by the test CA, naming ocspUrl (if any) as its responder. */
    public static Leaf leaf(String name, String ocspUrl) throws Exception {
        KeyPair keys = newKeys();
        return new Leaf(keys, sign(new X500Name("CN=" + name), keys, ocspUrl, false));
    }

    private static X509Certificate sign(X500Name subject, KeyPair keys, String ocspUrl, boolean ca) throws Exception {
        // A leaf's issuer is rebuilt from the CA certificate's encoded subject, so it equals the
        // CA's subject exactly.
        X500Name issuer = ca ? subject : X500Name.getInstance(CA.getSubjectX500Principal().getEncoded());
        PrivateKey signer = ca ? keys.getPrivate() : CA_KEYS.getPrivate();
        Date now = new Date();
        // Validity runs from one hour before now (3,600,000 ms) to one day after (86,400,000 ms),
        // so a small clock difference does not make a fresh certificate not yet valid.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now.getTime() - 3_600_000L),
                new Date(now.getTime() + 86_400_000L), subject, keys.getPublic());
        // Basic constraints are critical: cA is true for the root and false for leaves, so a leaf
        // cannot act as an issuer.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (!ca) {
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        }
        // With an OCSP URL, the certificate's authority information access points revocation
        // checks there; with null it has no such extension.
        if (ocspUrl != null) {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    public static final class Leaf {
        public final KeyPair keys;
        public final X509Certificate cert;

        Leaf(KeyPair keys, X509Certificate cert) {
            this.keys = keys;
            this.cert = cert;
        }

        /** A server-side TLS context that presents this certificate. */
        public SSLContext tls() throws Exception {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            // The chain is leaf then CA, so clients are also sent the issuer; the same empty
            // password is used here and in kmf.init.
            store.setKeyEntry("leaf", keys.getPrivate(), new char[0], new X509Certificate[] {cert, CA});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, new char[0]);
            SSLContext context = SSLContext.getInstance("TLS");
            // Only key managers are given: null trust managers and null randomness mean the JVM's
            // defaults.
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        }

        /** An HTTPS server on 127.0.0.1 that presents this certificate and answers 200 "ok" to every request. */
        public HttpsServer serve() throws Exception {
            // Port 0 takes a free port; callers read it from getAddress() after creation.
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server.createContext("/", exchange -> {
                byte[] body = "ok".getBytes();
                // The content length is the body's byte count (2 for "ok"), and the exchange is
                // closed after each response.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            // The server keeps running until the caller stops it.
            server.start();
            return server;
        }
    }
}
