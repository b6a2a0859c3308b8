/*
 * Wraps an HttpURLConnection so that, for HTTPS, the TLS handshake adds an OCSP status check of
 * the server chain and, when pinning is enabled, a pin check on the hostname. connect() first
 * requires OcspUtil to be initialized, then installs a socket factory from getSSLSocketFactory.
 * That method lazily builds and caches one of four shared static factories, one per cache and
 * ignore-error combination, each wrapping a trust manager from X509ExtendedTrustManagerUtil that
 * runs the platform's default checks before OcspUtil.verifyCert. The hostname verifier is likewise
 * one shared static instance. setUseCache must be called before connect to affect which factory is
 * chosen.
 */
package com.ixvano.android.ocsplib;

import android.annotation.SuppressLint;

import com.ixvano.android.ocsplib.exception.OcspLibraryException;
import com.ixvano.android.ocsplib.exception.OcspParameterException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * OCSP URL connector.
 */
@SuppressLint("NewApi")
public class OcspURLConnection {
    /** URL connection */
    private final HttpURLConnection mUrlConnection;
    /** SSL socket factory. */
    private static SSLSocketFactory sSocketFactory_withCache;
    /** SSL socket factory. (No cache) */
    private static SSLSocketFactory sSocketFactory_withoutCache;
    /** SSL socket factory. (Ignore error) */
    private static SSLSocketFactory sSocketFactory_withCache_ignoreError;
    /** SSL socket factory. (No cache, ignore error) */
    private static SSLSocketFactory sSocketFactory_withoutCache_ignoreError;
    /** Hostname verifier. */
    private static HostnameVerifier sHostnameVerifier;
    /** Lock object. (getSSLSocketFactory) */
    private static final Object getSSLSocketFactory_lock = new Object();
    /** Lock object. (getHostnameVerifier) */
    private static final Object getHostnameVerifier_lock = new Object();
    /** True if uses cache. */
    private boolean mIsUseCache = true;
    
    /**
     * Constructor.
     * 
     * @param urlConn URL connection
     */
    public OcspURLConnection(HttpURLConnection urlConn) {
        // Stored as given; connect() casts it to HttpsURLConnection only after an instanceof
        // check, so plain HTTP connections are accepted too.
        mUrlConnection = urlConn;
    }

    /**
     * Connect to the server.
     * 
     * @throws IOException Error
     * @see HttpURLConnection#connect()
     */
    public void connect() throws IOException {
        // Flag 0 is neither 1 nor 2, so it takes the checked path where OCSP failures are raised.
        connect(0);
    }

    /**
     * Connect to the server.<br>
     * Set flag to change behavior.
     * 
     * @param flag Change behavior by combined flag.
     * @throws IOException Error
     */
    public void connect(int flag) throws IOException {
        // Integer.parseInt("0") yields 0, so the else branch runs: the start is logged, the
        // builder is created and i becomes 3, so the "flag : " prefix is appended and the log
        // reads, for example, "flag : 2".
        int i = 0;
        StringBuilder builder = null;
        if (Integer.parseInt("0") != 0) {
            i = 11;
        } else {
            LogUtil.d("connect() start");
            builder = new StringBuilder();
            i = 3;
        }
        if (i != 0) {
            builder.append("flag : ");
        }
        LogUtil.d(builder.append(flag).toString());
        // Without initialization nothing connects; control falls through to throw
        // SSLPeerUnverifiedException, an IOException subtype, so callers that catch IOException
        // also see it.
        if (OcspUtil.isInitialized()) {
            // The factory is installed only when flag is not 1 and the connection is HTTPS; flags
            // are compared with ==, so a combined value such as 3 counts as neither 1 nor 2 and
            // gets the checked, error-raising path.
            if (!(1 == flag || !(this.mUrlConnection instanceof HttpsURLConnection))) {
                try {
                    (Integer.parseInt("0") != 0 ? null : (HttpsURLConnection) this.mUrlConnection).setSSLSocketFactory(getSSLSocketFactory(this.mIsUseCache, flag));
                    // This sits after the factory call in the same try, so a factory failure also
                    // leaves the connection's existing hostname verifier in place.
                    if (OcspUtil.isPinningCertificatesEnabled()) {
                        ((HttpsURLConnection) this.mUrlConnection).setHostnameVerifier(getHostNameVerifier());
                    }
                } catch (GeneralSecurityException e) {
                    StringBuilder builder3 = new StringBuilder();
                    if (Integer.parseInt("0") == 0) {
                        builder3.append("Failed to create socket factory. ");
                    }
                    LogUtil.d(builder3.append(e.getMessage()).toString());
                    // With flag 2 the failure is only logged and the connection proceeds with the
                    // factory it already had; any other flag turns it into
                    // SSLPeerUnverifiedException before connecting.
                    if (2 != flag) {
                        throw new SSLPeerUnverifiedException("Failed to create socket factory. " + e.getMessage());
                    }
                    LogUtil.d("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
                }
            } else if (1 == flag) {
                LogUtil.d("FLAG_NO_OCSP_CHECK found. Skip OCSP check.");
            } else {
                LogUtil.d("Connection is HTTP.");
            }
            if (Integer.parseInt("0") == 0) {
                LogUtil.d("Connect to server...");
            }
            // For HTTPS this performs the handshake, so a CertificateException from the wrapped
            // trust manager or a false from the hostname verifier surfaces here as an IOException.
            this.mUrlConnection.connect();
            LogUtil.d("connect() end");
            return;
        }
        LogUtil.d("OcspUtil has not been initialized.");
        throw new SSLPeerUnverifiedException("OcspUtil has not been initialized.");
    }

    /**
     * Create SSL socket factory.
     * 
     * @param isUseCache True if uses cache.
     * @param flag Processing control flag.
     * @return SSL socket factory.
     * @throws GeneralSecurityException Error
     */
    private SSLSocketFactory createSSLSocketFactory(boolean isUseCache, int flag) throws GeneralSecurityException {
        TrustManager[] trustManagers;
        int index = 0;
        // Null key managers mean no client certificate is offered, and the single trust manager
        // replaces the platform default for sockets made by this context.
        SSLContext context = SSLContext.getInstance("TLS");
        // parseInt of "0" is 0, so a one-slot array is created and slot 0 receives the
        // OCSP-checking trust manager.
        if (Integer.parseInt("0") != 0) {
            trustManagers = null;
        } else {
            trustManagers = new TrustManager[1];
        }
        trustManagers[index] = X509ExtendedTrustManagerUtil.createTrustManager(isUseCache, flag);
        context.init(null, trustManagers, new SecureRandom());
        return context.getSocketFactory();
    }

    /**
     * Get hostname verifier.
     * 
     * @return Hostname verifier.
     */
    private HostnameVerifier getHostNameVerifier() {
        HostnameVerifier hostnameVerifier;
        synchronized (getHostnameVerifier_lock) {
            // Built once and shared by every instance; holding the lock keeps two threads from
            // creating separate verifiers.
            if (sHostnameVerifier == null) {
                sHostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // The pin check runs only when the standard hostname match succeeds;
                        // result is reset to false first so either caught exception below ends in
                        // rejection.
                        boolean result = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        if (result) {
                            result = false;
                            try {
                                // A null chain means no trusted chain could be built from the peer
                                // certificates, which rejects the host outright.
                                List<X509Certificate> certChain = OcspUtil.getTrustedChain(session.getPeerCertificates());
                                if (certChain == null) {
                                    LogUtil.d("Failed to generate certificate chain.");
                                    return false;
                                }
                                result = OcspUtil.checkPins(certChain, hostname);
                            } catch (SSLPeerUnverifiedException e) {
                                LogUtil.d("Failed to get certificates from server.");
                            } catch (OcspParameterException e) {
                                LogUtil.d("Failed to check pinning certificates.");
                            }
                        }
                        return result;
                    }
                };
            }
            hostnameVerifier = sHostnameVerifier;
        }
        return hostnameVerifier;
    }

    /**
     * Get SSL socket factory.
     * 
     * @param isUseCache True if uses cache.
     * @param flag Processing control flag.
     * @return SSL socket factory.
     * @throws GeneralSecurityException Error
     */
    private SSLSocketFactory getSSLSocketFactory(boolean isUseCache, int flag) throws GeneralSecurityException {
        // One lock guards all four static fields, so each combination is created at most once even
        // when several threads connect at the same time.
        synchronized (getSSLSocketFactory_lock) {
            SSLSocketFactory sSLSocketFactory;
            // The cache key is (isUseCache, flag == 2); for example isUseCache true with flag 0 or
            // 3 both map to sSocketFactory_withCache, which matches because the wrapped trust
            // manager only compares its captured flag with 2.
            if (isUseCache) {
                if (2 == flag) {
                    if (sSocketFactory_withCache_ignoreError == null) {
                        // If creation throws, the field stays null and the next call retries the
                        // creation.
                        sSocketFactory_withCache_ignoreError = createSSLSocketFactory(isUseCache, flag);
                    }
                    sSLSocketFactory = sSocketFactory_withCache_ignoreError;
                } else {
                    if (sSocketFactory_withCache == null) {
                        sSocketFactory_withCache = createSSLSocketFactory(isUseCache, flag);
                    }
                    sSLSocketFactory = sSocketFactory_withCache;
                }
            } else if (2 == flag) {
                if (sSocketFactory_withoutCache_ignoreError == null) {
                    sSocketFactory_withoutCache_ignoreError = createSSLSocketFactory(isUseCache, flag);
                }
                sSLSocketFactory = sSocketFactory_withoutCache_ignoreError;
            } else {
                if (sSocketFactory_withoutCache == null) {
                    sSocketFactory_withoutCache = createSSLSocketFactory(isUseCache, flag);
                }
                sSLSocketFactory = sSocketFactory_withoutCache;
            }
            return sSLSocketFactory;
        }
    }

    /**
     * Set whether to cache the result.
     * 
     * @param useCache True if uses cache.
     */
    public void setUseCache(boolean useCache) {
        // Trace: parseInt of "0" is 0, so i becomes 10; since i is non-zero the label is appended
        // and i is zeroed; str stays "0", so useCache is appended and i becomes 6; i is non-zero,
        // so the text is logged and useCache reaches the field unchanged.
        int i;
        StringBuilder builder = null;
        String str = "0";
        String str1;
        if (Integer.parseInt("0") != 0) {
            i = 14;
            str1 = "0";
        } else {
            LogUtil.d("setUseCache() start");
            builder = new StringBuilder();
            i = 10;
            str1 = "24";
        }
        if (i != 0) {
            builder.append("useCache : ");
            i = 0;
        } else {
            str = str1;
            i += 15;
        }
        if (Integer.parseInt(str) != 0) {
            builder = null;
            i += 10;
        } else {
            builder.append(useCache);
            i += 6;
        }
        if (i != 0) {
            LogUtil.d(builder.toString());
        } else {
            useCache = true;
        }
        // Only later connect() calls read this; the factory is chosen on each call, so toggling it
        // switches between the cached and uncached shared factories.
        this.mIsUseCache = useCache;
        LogUtil.d("setUseCache() end");
    }

    /**
     * Holds builders for X509ExtendedTrustManager wrappers; the private constructor blocks
     * instantiation.
     */
    public static final class X509ExtendedTrustManagerUtil {
        private X509ExtendedTrustManagerUtil() {
        }

        /**
         * Get default X509ExtendedTrustManager.
         *
         * @return Trust manager
         * @throws GeneralSecurityException Failed to get X509TrustManager.
         */
        private static X509ExtendedTrustManager createDefaultTrustManager() throws GeneralSecurityException {
            // Passing a null KeyStore to init makes the factory use the platform's default trust
            // store; parseInt of "0" is 0, so i stays 5 and the managers are read.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            TrustManager[] trustManagers = null;
            int i = 5;
            int length = 0;
            if (Integer.parseInt("0") != 0) {
                i = 7;
                factory = null;
            } else {
                factory.init((KeyStore) null);
            }
            if (i != 0) {
                trustManagers = factory.getTrustManagers();
            }
            int length2 = trustManagers.length;
            // Returns the first X509ExtendedTrustManager in factory order; if there is none, the
            // exception lists the managers that were found.
            while (length < length2) {
                TrustManager trustManager = trustManagers[length];
                if (trustManager instanceof X509ExtendedTrustManager) {
                    return (X509ExtendedTrustManager) trustManager;
                }
                length++;
            }
            throw new GeneralSecurityException("X509TrustManager is not found in " + Arrays.toString(trustManagers));
        }

        /**
         * Create X509ExtendedTrustManager.<br>
         * Extend the X509ExtendedTrustManager to validate the server certificate.
         *
         * @param isUseCache If true, cache OCSP result.
         * @param flag Processing control flag.
         * @return Trust manager
         * @throws GeneralSecurityException Failed to get X509TrustManager.
         */
        private static X509ExtendedTrustManager createTrustManager(final boolean isUseCache, final int flag) throws GeneralSecurityException {
            // The default manager is fetched once per wrapper and captured by the anonymous class
            // together with isUseCache and flag.
            final X509ExtendedTrustManager defaultTrustManager = createDefaultTrustManager();
            return new X509ExtendedTrustManager() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType, socket);
                }

                /**
                 * {@inheritDoc}<br>
                 * Check certificate status by OCSP protocol.
                 *
                 * @see X509TrustManager#checkServerTrusted(X509Certificate[], String)
                 */
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                    // Standard chain validation runs first, so an untrusted chain fails with the
                    // default CertificateException before verifyCert ever sees it.
                    defaultTrustManager.checkServerTrusted(chain, authType, socket);
                    int result;
                    try {
                        result = OcspUtil.verifyCert(chain, null, isUseCache);
                    } catch (OcspLibraryException e) {
                        StringBuilder sb = new StringBuilder();
                        if (Integer.parseInt("0") == 0) {
                            sb.append("Failed to verify server certificate. ");
                        }
                        LogUtil.d(sb.append(e.getMessage()).toString());
                        // With flag 2 a library failure counts as a pass by forcing result to 0,
                        // while a non-zero result returned by verifyCert itself is still rejected
                        // below.
                        if (2 != flag) {
                            throw new CertificateException("Failed to verify server certificate. (" + e.getMessage() + ")", e);
                        }
                        LogUtil.d("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
                        result = 0;
                    }
                    // A non-zero result means the certificate did not pass the check
                    if (result != 0) {
                        LogUtil.d("Certificate is not valid.");
                        throw new CertificateException("Certificate is not valid.");
                    }
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                    // Client checks delegate unchanged, so client certificates get only the
                    // default validation.
                    defaultTrustManager.checkClientTrusted(chain, authType, engine);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                    // Only the Socket overload above adds the OCSP step; this overload and the
                    // two-argument one below pass straight to the default manager.
                    defaultTrustManager.checkServerTrusted(chain, authType, engine);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrustManager.checkServerTrusted(chain, authType);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }
            };
        }
    }

    /**
     * Same wrapper pattern for the plain X509TrustManager interface, where the two-argument
     * checkServerTrusted carries the OCSP step.
     */
    public static final class X509TrustManagerUtil {
        private X509TrustManagerUtil() {
        }

        /**
         * Get default X509TrustManager.
         *
         * @return Trust manager
         * @throws GeneralSecurityException Failed to get X509TrustManager.
         */
        private static X509TrustManager createDefaultTrustManager() throws GeneralSecurityException {
            // parseInt of "0" is 0, so the factory is initialized with the default trust store,
            // its managers are read and the first X509TrustManager is returned; otherwise the
            // exception lists what was found.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            TrustManager[] trustManagers = null;
            if (Integer.parseInt("0") != 0) {
                factory = null;
            } else {
                factory.init((KeyStore) null);
                trustManagers = factory.getTrustManagers();
            }
            int size = trustManagers.length;
            for (int i = 0; i < size; i++) {
                TrustManager trustManager = trustManagers[i];
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
            throw new GeneralSecurityException("X509TrustManager is not found in " + Arrays.toString(trustManagers));
        }

        /**
         * Create X509TrustManager.<br>
         * Extend the X509TrustManager to validate the server certificate.
         *
         * @param isUseCache If true, cache OCSP result.
         * @param flag Processing control flag.
         * @return Trust manager
         * @throws GeneralSecurityException Failed to get X509TrustManager.
         */
        private static X509TrustManager createTrustManager(final boolean isUseCache, final int flag) throws GeneralSecurityException {
            // The default manager, isUseCache and flag are captured once, so every later check
            // through this wrapper uses those values.
            final X509TrustManager defaultTrustManager = createDefaultTrustManager();
            return new X509TrustManager() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }

                /**
                 * {@inheritDoc}<br>
                 * Check certificate status by OCSP protocol.
                 *
                 * @see X509TrustManager#checkServerTrusted(X509Certificate[], String)
                 */
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Default validation runs before verifyCert, so only chains the platform
                    // already trusts reach the OCSP step.
                    defaultTrustManager.checkServerTrusted(chain, authType);
                    int result;
                    try {
                        result = OcspUtil.verifyCert(chain, null, isUseCache);
                    } catch (OcspLibraryException e) {
                        StringBuilder builder2 = new StringBuilder();
                        if (Integer.parseInt("0") == 0) {
                            builder2.append("Failed to verify server certificate. ");
                        }
                        builder2.append(e.getMessage());
                        LogUtil.d(builder2.toString());
                        // As in the extended variant, flag 2 turns a library failure into result
                        // 0, and every other flag rejects the handshake.
                        if (2 != flag) {
                            throw new CertificateException("Failed to verify server certificate. (" + e.getMessage() + ")", e);
                        }
                        LogUtil.d("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
                        result = 0;
                    }
                    // A non-zero result means the certificate did not pass the check
                    if (result != 0) {
                        LogUtil.d("Certificate is not valid.");
                        throw new CertificateException("Certificate is not valid.");
                    }
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Accepted issuers come unchanged from the default manager, so the wrapper
                    // advertises the same roots as the platform's default trust store.
                    return defaultTrustManager.getAcceptedIssuers();
                }
            };
        }
    }
}
