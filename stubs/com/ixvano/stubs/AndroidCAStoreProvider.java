// Stand-in for Android's "AndroidCAStore" key store, which the JVM lacks: a read-only store of the CA
// certificates that the platform trusts, taken from the JVM's default trust manager (its trust store, which
// a run may point at its own CA). A run installs it with AndroidCAStoreProvider.install().
package com.ixvano.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class AndroidCAStoreProvider extends Provider {
    public AndroidCAStoreProvider() {
        super("AndroidCAStore", "1.0", "The platform's trusted CA certificates");
        put("KeyStore.AndroidCAStore", Spi.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidCAStore") == null) {
            Security.addProvider(new AndroidCAStoreProvider());
        }
    }

    public static final class Spi extends KeyStoreSpi {
        private final Map<String, X509Certificate> certs = new LinkedHashMap<>();

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            certs.clear();
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        for (X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers()) {
                            // Android's own AndroidCAStore also lists user-installed CA
                            // certificates under "user:" aliases; this stub only ever gives
                            // "system:" aliases, each ending in a running count over all
                            // certificates loaded.
                            certs.put("system:" + Integer.toHexString(cert.getSubjectX500Principal().hashCode()) + "." + certs.size(), cert);
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Failed to read the trusted certificates", e);
            }
        }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(certs.keySet()); }
        @Override public Certificate engineGetCertificate(String alias) { return certs.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return certs.containsKey(alias); }
        @Override public int engineSize() { return certs.size(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return certs.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, X509Certificate> e : certs.entrySet()) {
                if (e.getValue().equals(cert)) return e.getKey();
            }
            return null;
        }

        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String a) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream s, char[] p) { throw new UnsupportedOperationException(); }
    }
}
