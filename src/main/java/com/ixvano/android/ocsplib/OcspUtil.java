/*
 * Checks TLS server certificates for revocation with OCSP on Android, starting from a URL, a
 * certificate chain, or one certificate with its issuer. A URL check opens an HTTPS connection to
 * fetch the server chain. The chain is then extended up to a root found by issuer name in the
 * platform CA store, and each adjacent pair is checked in turn until one is not good. For each
 * pair the responder URL comes from the certificate's authority information access extension. A
 * SHA-1 based request is sent by GET or POST, either over HttpURLConnection or, when cleartext
 * HTTP is blocked, over raw sockets raced on IPv4 and IPv6 threads; the signed response is then
 * verified and cached. init must run first, and timeouts, the root name map, the pinning instance
 * and the socket session registry are shared static state.
 */
package com.ixvano.android.ocsplib;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import com.ixvano.android.ocsplib.exception.OcspLibraryException;
import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.android.ocsplib.exception.OcspRequestException;
import com.ixvano.android.ocsplib.exception.OcspResponseException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateRevokedException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.security.auth.x500.X500Principal;

/**
 * Class to access library functions.
 */
public class OcspUtil {

    /**
     * Status : Good.
     */
    public static final int STATUS_GOOD = 0;

    /**
     * Status : Certificate is revoked.
     */
    public static final int STATUS_REVOKED = 1;

    /**
     * Status : Unknown.
     */
    public static final int STATUS_UNKNOWN = 2;

    /**
     * Status : PIN verification failed.
     */
    public static final int STATUS_PIN_VERIFICATION_FAILED = 3;

    /**
     * Flag : For no OCSP validation.
     */
    public static final int FLAG_NO_OCSP_CHECK = 1;

    /**
     * Flag : For error ignore mode OCSP validation.
     */
    public static final int FLAG_IGNORE_OCSP_ERROR = 2;

    /*
     * User agent for OCSP request.
     */
    private static final String USER_AGENT = toHumanReadableAscii(System.getProperty("http.agent", "ocsp client"));

    /*
     * Replaces every character outside printable ASCII with '?'
     * so that the value can be sent as an HTTP header.
     */
    private static String toHumanReadableAscii(String s) {
        int n = s.length();
        for (int i = 0; i < n; ++i) {
            // Code points, not chars, are examined, so a surrogate pair becomes a single '?' and
            // the index skips its second char. For example "Dalvik/2.1 (é)" becomes "Dalvik/2.1
            // (?)". A string that is already printable ASCII is returned as is, without building a
            // copy.
            int c = s.codePointAt(i);
            if (!(31 < c && c < 127)) {
                // Found a char outside printable ASCII, rebuild the rest of the string
                StringBuilder sb = new StringBuilder();
                // Copies the clean prefix before position i unchanged. The inner loop then resumes
                // at the same i, so the offending code point is the first one replaced.
                sb.append(s, 0, i);
                for (; i < n; ++i) {
                    c = s.codePointAt(i);
                    sb.appendCodePoint((31 < c && c < 127) ? c : '?');
                    i += Character.charCount(c) - 1;
                }
                s = sb.toString();
                break;
            }
            i += Character.charCount(c) - 1;
        }
        return s;
    }

    // Use Bouncy Castle when API level is before 28
    private static final String PROVIDER_NAME =
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? null : "BC";

    /**
     * Size of each chunk read from the HTTP response stream before it is appended to the
     * accumulated body.
     */
    private static final int RESPONSE_BUFFER_SIZE = 8192;
    /**
     * Number of connections one socket thread may open while following redirects: the first
     * request plus up to 19 redirects. A redirect on the 20th connection ends the attempt with a
     * failure report.
     */
    private static final int REDIRECT_LIMIT = 20;
    private static final String MESSAGE_DIGEST_NAME = "SHA1";
    private static final String CA_PROVIDER_NAME_BEFORE_HONEYCOMB = "BKS";
    private static final String CA_PROVIDER_NAME_AFTER_ICS = "AndroidCAStore";

    /**
     * Timeouts in milliseconds, changed by setConnectTimeout and setReadTimeout. The connect
     * timeout also bounds the selector wait in the socket path. The read timeout applies only to
     * HttpURLConnection requests.
     */
    private static int sConnectTimeout = 5000;
    private static int sReadTimeout = 5000;

    /**
     * Maps a normalized root subject DN to its alias in sKeyStore, built lazily under sLockCert.
     * Null means it is not built yet or the last build failed, so the next lookup tries again.
     */
    private static HashMap<String, String> sCertNameMap = null;
    private static KeyStore sKeyStore = null;

    /**
     * Set once by init(Context, int), after the instance's own init succeeded. It is read without
     * the lock by checkPins and isPinningCertificatesEnabled, and volatile makes readers see the
     * instance fully initialized.
     */
    private static volatile PinningCertificates sPinningCertificates = null;

    // For root certificate replace
    private static final String DN_REPLACE_FROM = "[^\\\\], +";
    /**
     * The same regular expression replacement is applied to the map keys and to the looked-up
     * issuer DN, so both sides are normalized identically. Changing it in only one place would
     * make every root lookup miss.
     */
    private static final String DN_REPLACE_TO = ",";

    /**
     * sLockCert guards the lazy build of the root map and key store. sLockPinning serializes
     * creation of the pinning instance.
     */
    private static final Object sLockCert = new Object();
    private static final Object sLockPinning = new Object();

    // Default flag
    static final int FLAG_DEFAULT = 0;
    // Requests whose GET URL is longer than this (in bytes) are sent by POST
    private static int OCSP_REQUEST_SIZE_THRESHOLD = 255;
    // keystore file path
    private static final String KEYSTORE_PATH_PROPERTY_NAME = "javax.net.ssl.trustStore";
    private static final String KEYSTORE_PATH_DEFAULT = "/system/etc/security/cacerts.bks";

    /**
     * Source of socket session ids. incrementAndGet makes the first id 1 and keeps ids unique when
     * several checks run at once.
     */
    private static final AtomicInteger sSessionId = new AtomicInteger();
    /**
     * Registry of socket sessions in progress. A socket thread's callback finds its session here
     * by id. The waiting caller removes the entry when done, so callbacks arriving later are
     * dropped.
     */
    private static final ConcurrentHashMap<Integer, OCSPSession> sOCSPSession =
        new ConcurrentHashMap<Integer, OCSPSession>();

    /**
     * Initialize library. This method must be called before calling other methods.
     *
     * @param context
     *          Context for initializing library.
     * @throws OcspParameterException
     *          Failed to initialize library because Context is null.
     */
    public static void init(Context context) throws OcspParameterException {
        LogUtil.d("init() start");

        // The initialized check comes before the null check. Once the cache is set up, a later
        // call returns quietly even with a null context.
        boolean isInitialized = isInitialized();
        if (isInitialized) {
            LogUtil.d("Already initialized.");
            LogUtil.d("init() end");
            return;
        }

        if (context == null) {
            LogUtil.d("Failed to initialize library.");
            throw new OcspParameterException("Failed to initialize library.");
        }

        // Initializing the cache with the app's cache directory is what makes isInitialized return
        // true, and every verification method checks that first.
        CacheUtil.init(context.getCacheDir());

        LogUtil.d("init() end");
    }

    /**
     * Initialize library and PinningCertificates.
     *
     * @param context
     *          Context for initializing library.
     * @param resultCode
     *          Value passed to PinningCertificates initialization.
     * @throws OcspParameterException
     *          Failed to initialize library or PinningCertificates instance.
     */
    public static void init(Context context, int resultCode) throws OcspParameterException {
        LogUtil.d("init() with PinningCertificates start");

        // Initialize OcspUtil first
        init(context);

        /*
         * Only gets instance at first time.
         * After that always uses first PinningCertificates instance.
         */
        synchronized (sLockPinning) {
            // The instance is published only after its init returns. A failed init leaves the
            // field null, so a later call creates and tries a fresh instance.
            if (sPinningCertificates == null) {
                PinningCertificates instance = new PinningCertificates();
                try {
                    instance.init(context, resultCode);
                } catch (RuntimeException e) {
                    LogUtil.d("PinningCertificates initialization failed. " + e.getMessage());
                    // Runtime failures from the pinning setup surface as the checked parameter
                    // exception that callers already handle.
                    throw new OcspParameterException("PinningCertificates initialization failed. " + e.getMessage());
                }
                sPinningCertificates = instance;
            } else {
                LogUtil.d("PinningCertificates instance already initialized.");
            }
        }

        LogUtil.d("init() with PinningCertificates end");
    }

    /**
     * Verify certificate validation using OCSP.
     *
     * @param target
     *          Certificate of target.
     * @param issuer
     *          Certificate of target issuer.
     * @param useCache
     *          Whether using OCSP cache or not.
     * @return
     *          Certificate validation status. <br>
     *              {@link #STATUS_GOOD}: Good <br>
     *              {@link #STATUS_REVOKED}: Certificate is revoked. <br>
     *              {@link #STATUS_UNKNOWN}: Unknown
     * @throws OcspParameterException
     *          OcspUtil is not initialized or incorrect parameter is set.
     * @throws OcspRequestException
     *          Failed to send OCSP request.
     * @throws OcspResponseException
     *          OCSP response error.
     * @deprecated Use {@link #verifyCert(Certificate[], String, boolean)}.
     * @see #verifyCert(Certificate[], String, boolean)
     */
    @Deprecated
    public static int verifyCert(X509Certificate target, X509Certificate issuer, boolean useCache) throws OcspParameterException, OcspRequestException, OcspResponseException {
        // FLAG_DEFAULT means a failed attempt is retried once as POST instead of being ignored.
        return verifyCert(target, issuer, useCache, FLAG_DEFAULT);
    }

    /**
     * Verify certificate validation using OCSP.
     *
     * @param targetUrl
     *          Target URL.
     * @param useCache
     *          Whether using OCSP cache or not.
     * @return
     *          Certificate validation status. <br>
     *              {@link #STATUS_GOOD}: Good <br>
     *              {@link #STATUS_REVOKED}: Certificate is revoked. <br>
     *              {@link #STATUS_UNKNOWN}: Unknown
     * @throws OcspParameterException
     *          OcspUtil is not initialized or incorrect parameter is set.
     * @throws OcspRequestException
     *          Failed to send OCSP request.
     * @throws OcspResponseException
     *          OCSP response error.
     */
    public static int verifyUrl(String targetUrl, boolean useCache) throws OcspParameterException, OcspRequestException, OcspResponseException {
        // Passes isCheckFlag false, so the flag is not validated and FLAG_DEFAULT behaviour
        // applies: failures are thrown rather than treated as good.
        return verifyUrl(targetUrl, useCache, FLAG_DEFAULT, false);
    }

    /**
     * Verify certificate validation using OCSP.
     *
     * @param targetUrl
     *          Target URL.
     * @param useCache
     *          Whether using OCSP cache or not.
     * @param flag
     *          Flag for error handling.
     * @return
     *          Certificate validation status. <br>
     *              {@link #STATUS_GOOD}: Good <br>
     *              {@link #STATUS_REVOKED}: Certificate is revoked. <br>
     *              {@link #STATUS_UNKNOWN}: Unknown
     * @throws OcspParameterException
     *          OcspUtil is not initialized or incorrect parameter is set.
     * @throws OcspRequestException
     *          Failed to send OCSP request.
     * @throws OcspResponseException
     *          OCSP response error.
     */
    public static int verifyUrl(String targetUrl, boolean useCache, int flag) throws OcspParameterException, OcspRequestException, OcspResponseException {
        // isCheckFlag true means flag must equal FLAG_IGNORE_OCSP_ERROR. Any other value,
        // including FLAG_NO_OCSP_CHECK, is rejected with a parameter exception.
        return verifyUrl(targetUrl, useCache, flag, true);
    }

    /**
     * Checks one certificate against its issuer. A cached GOOD or REVOKED result wins, and a
     * certificate with no OCSP responder URL counts as good. Otherwise a request is sent and its
     * response verified, which also refreshes the cache.
     */
    @Deprecated
    private static int verifyCert(X509Certificate target, X509Certificate issuer, boolean useCache, int flag) throws OcspParameterException, OcspRequestException, OcspResponseException {
        LogUtil.d("verifyCert() start");

        LogUtil.d("Issuer : " + issuer.getSubjectX500Principal().getName());
        LogUtil.d("Target : " + target.getSubjectX500Principal().getName());
        LogUtil.d("Target serial : " + target.getSerialNumber().toString(16));
        LogUtil.d("useCache : " + useCache);

        boolean isInitialized = isInitialized();
        if (!isInitialized) {
            LogUtil.d("OcspUtil has not been initialized.");
            throw new OcspParameterException("OcspUtil has not been initialized.");
        }

        // A null key skips the cache lookup. The same key is passed on to analyseResponse for
        // storing the fresh result.
        String cacheKey = CacheUtil.generateCacheKey(target);

        // If use cache, check cache
        if (useCache && cacheKey != null) {
            // Any other result, such as a missing or expired entry, falls through to a network
            // check.
            int result = CacheUtil.verifyCertFromCache(cacheKey);
            if (result == STATUS_GOOD) {
                LogUtil.d("verifyCert() end");
                return STATUS_GOOD;
            } else if (result == STATUS_REVOKED) {
                LogUtil.d("verifyCert() end");
                return STATUS_REVOKED;
            }

            // No cache file or Invalid cache
            LogUtil.d("No valid cache found.");
        }

        // A certificate whose authority information access extension has no OCSP URI is not
        // checked and counts as good.
        String urlString = getOcspServerUrl(target);
        if (urlString == null) {
            LogUtil.d("No OCSP responder URL. Skip verify.");
            LogUtil.d("verifyCert() end");
            return STATUS_GOOD;
        }
        LogUtil.d("OCSP responder URL : " + urlString);

        int ret = STATUS_GOOD; // returned as is when an error is ignored
        OCSPReq req = null;
        OCSPResp response = null;
        try {
            req = generateOCSPRequest(target, issuer);
            response = sendOCSPRequest(req,urlString);
            ret = analyseResponse(response, issuer.getPublicKey(), target.getSerialNumber().toString(16), cacheKey);
        } catch (OcspLibraryException e) {
            // Only FLAG_IGNORE_OCSP_ERROR swallows the error. ret then still holds STATUS_GOOD,
            // because it is assigned only after analyseResponse succeeds.
            switch (flag) {
                case FLAG_IGNORE_OCSP_ERROR: {
                    LogUtil.d("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
                    break;
                }
                default:{
                    // Every other flag value, including FLAG_DEFAULT, retries once with post
                    // forced. This sends the DER request in a body even when the GET URL would
                    // have been short enough.
                    LogUtil.d("Resend request (change method from GET to POST)");
                    if (req == null) {
                        // occur when generateOCSPRequest(target, issuer) failed
                        throw e;
                    } else {
                        // Exceptions from this second attempt are not caught, so they reach the
                        // caller directly.
                        response = sendOCSPRequest(req, urlString, true);
                        return analyseResponse(response, issuer.getPublicKey(), target.getSerialNumber().toString(16), cacheKey);
                    }
                }
            }
        }

        LogUtil.d("verifyCert() end");
        return ret;
    }

    private static int verifyUrl(String targetUrl, boolean useCache, int flag, boolean isCheckFlag) throws OcspParameterException, OcspRequestException, OcspResponseException {
        LogUtil.d("verifyUrl() start");

        LogUtil.d("Target URL : " + targetUrl);
        LogUtil.d("useCache : " + useCache);
        if (isCheckFlag) {
            LogUtil.d("flag : " + flag);
        }

        // Check parameters
        if (isCheckFlag && flag != FLAG_IGNORE_OCSP_ERROR) {
            LogUtil.d("Incorrect flag parameter.");
            throw new OcspParameterException("Incorrect flag parameter.");
        }

        boolean isInitialized = isInitialized();
        if (!isInitialized) {
            LogUtil.d("OcspUtil has not been initialized.");
            throw new OcspParameterException("OcspUtil has not been initialized.");
        }

        URL mUrl = null;
        try {
            mUrl = new URL(targetUrl);
        } catch (MalformedURLException e) {
            LogUtil.d("URL is malformed. " + e.getMessage());
            throw new OcspParameterException("URL is malformed.", e);
        }

        // Check https or http
        if (!mUrl.getProtocol().equals("https")) {
            LogUtil.d("Target protocol is " + mUrl.getProtocol() + ". Skip verify.");
            return STATUS_GOOD;
        }

        // Get target certificates
        Certificate[] chain = null;
        try {
            // Opens a real HTTPS connection to the target, so the handshake is done by the
            // platform's TLS stack.
            chain = getServerCertificates(mUrl);
        } catch (OcspRequestException e) {
            // Checked before the ignore flag, so a revocation found during the handshake is never
            // turned into STATUS_GOOD.
            if(ExceptionUtil.containsCause(e, CertificateRevokedException.class)) {
                LogUtil.d("CertificateRevokedException. " + e.getMessage());
                return STATUS_REVOKED;
            } else if(flag == FLAG_IGNORE_OCSP_ERROR) {
                LogUtil.d("Failed to get server certificates.");
                LogUtil.d("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
                return STATUS_GOOD;
            } else {
                throw e;
            }
        }

        // An empty chain is treated like a failed fetch: good under the ignore flag, an exception
        // otherwise.
        if (chain == null || chain.length == 0) {
            LogUtil.d("Failed to get server certificates. (chain is null or length 0)");
            if (flag == FLAG_IGNORE_OCSP_ERROR) {
                LogUtil.d("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
                return STATUS_GOOD;
            } else {
                throw new OcspRequestException("Failed to get server certificates. (chain is null or length 0)");
            }
        }

        // do verify
        int ret = verifyCert(chain, mUrl.getHost(), useCache, flag, isCheckFlag);

        LogUtil.d("verifyUrl() end");
        return ret;
    }

    /**
     * Verify certificate validation using OCSP.
     *
     * @param certChain
     *          server certificate chain(sorted from leaf to root certificate)
     * @param host
     *          hostname
     * @param useCache
     *          Whether using OCSP cache or not.
     * @return
     *          Certificate validation status. <br>
     *              {@link #STATUS_GOOD}: Good <br>
     *              {@link #STATUS_REVOKED}: Certificate is revoked. <br>
     *              {@link #STATUS_UNKNOWN}: Unknown
     * @throws OcspParameterException
     *          OcspUtil is not initialized or incorrect parameter is set.
     * @throws OcspRequestException
     *          Failed to send OCSP request.
     * @throws OcspResponseException
     *          OCSP response error.
     */
    public static int verifyCert(Certificate[] certChain, String host, boolean useCache) throws OcspParameterException, OcspRequestException, OcspResponseException {
        // Delegates with isCheckFlag false, so failures are thrown and each pair check retries
        // once by POST.
        return verifyCert(certChain, host, useCache, FLAG_DEFAULT, false);
    }

    /**
     * Verify certificate validation using OCSP.
     *
     * @param certChain
     *          server certificate chain(sorted from leaf to root certificate)
     * @param host
     *          hostname
     * @param useCache
     *          Whether using OCSP cache or not.
     * @param flag
     *          Flag for error handling.
     * @return
     *          Certificate validation status.
     *          {@link #STATUS_GOOD}: Good
     *          {@link #STATUS_REVOKED}: Certificate is revoked.
     *          {@link #STATUS_UNKNOWN}: Unknown
     * @throws OcspParameterException
     *          OCSP library is not initialized or incorrect parameter is set.
     * @throws OcspRequestException
     *          Failed to send OCSP request.
     * @throws OcspResponseException
     *          OCSP response error.
     */
    public static int verifyCert(Certificate[] certChain, String host, boolean useCache, int flag) throws OcspParameterException, OcspRequestException, OcspResponseException {
        // The delegate validates the flag, and only FLAG_IGNORE_OCSP_ERROR is accepted.
        return verifyCert(certChain, host, useCache, flag, true);
    }

    /**
     * Checks a chain as adjacent target/issuer pairs from the leaf toward a trusted root. The
     * chain is cut at the first certificate whose issuer DN names a root in the platform CA store,
     * and that root is appended. If no certificate matches, the result is STATUS_UNKNOWN without
     * any OCSP request.
     */
    private static int verifyCert(Certificate[] certChain, String host, boolean useCache, int flag, boolean isCheckFlag) throws OcspParameterException, OcspRequestException, OcspResponseException {
        LogUtil.d("verifyCert(chain) start");

        LogUtil.d("useCache : " + useCache);
        if (isCheckFlag) {
            LogUtil.d("flag : " + flag);
        }

        // Check parameters
        if (isCheckFlag && flag != FLAG_IGNORE_OCSP_ERROR) {
            LogUtil.d("Incorrect flag parameter.");
            throw new OcspParameterException("Incorrect flag parameter.");
        }

        boolean isInitialized = isInitialized();
        if (!isInitialized) {
            LogUtil.d("OcspUtil has not been initialized.");
            throw new OcspParameterException("OcspUtil has not been initialized.");
        }

        if (certChain == null || certChain.length == 0) {
            LogUtil.d("Certificate chain is null or length 0.");
            throw new OcspParameterException("Certificate chain is null or length 0.");
        }

        // remove duplicates but keep order
        LinkedHashSet<Certificate> noDuplicateSet = new LinkedHashSet<Certificate>(Arrays.asList(certChain));
        // Deduplication keeps the first occurrence of each certificate, so a chain sent with an
        // intermediate twice yields each pair once.
        List<X509Certificate> x509List = getTrustedChain(noDuplicateSet.toArray(new Certificate[0]));
        if (x509List == null) {
            LogUtil.d("Failed to generate certificate chain.");
            return STATUS_UNKNOWN;
        }

        // verify
        int ret = STATUS_GOOD;
        // Example: input [leaf, intermediate], where the intermediate's issuer is root R, gives
        // x509List [leaf, intermediate, R]. The leaf is checked against the intermediate, then the
        // intermediate against R. The loop stops at the first result that is not STATUS_GOOD and
        // returns it.
        for (int i = 0; i < x509List.size() - 1 && ret == STATUS_GOOD; ++i) {
            X509Certificate target = x509List.get(i);
            X509Certificate issuer = x509List.get(i + 1);
            ret = verifyCert(target, issuer, useCache, flag);
        }

        LogUtil.d("verifyCert(chain) end");
        return ret;
    }

    /**
     * Analyze OCSP response.
     *
     * @param response
     *          OCSPResp.
     * @param issuerPubKey
     *          Issuer public key.
     * @param targetSerialNo
     *          Target certificate serial number (hex).
     * @param cacheKey
     *          Key of cache file.
     * @return STATUS_GOOD, STATUS_REVOKED or STATUS_UNKNOWN.
     * @throws OcspResponseException
     *          OCSP response exception found.
     */
    private static int analyseResponse(OCSPResp response, PublicKey issuerPubKey, String targetSerialNo, String cacheKey) throws OcspResponseException {
        String status;       // OCSP status
        Date thisUpdate;     // this Update
        Date nextUpdate;     // next Update

        // A response status other than 0 (successful) carries no certificate status, so it is
        // reported as a response error before anything else is parsed.
        if (response.getStatus() != 0) {
            // OCSP response bad states(Malformed request, Internal error, Try later, Signature required, Unauthorized)
            LogUtil.d("OCSP response exception found. Status : " + response.getStatus());
            throw new OcspResponseException("OCSP response exception found. Status : " + response.getStatus());
        }

        try {
            // A successful response is expected to hold a basic response, which carries the
            // certificate statuses and the responder signature.
            BasicOCSPResp basicResp = (BasicOCSPResp) response.getResponseObject();

            // Try to check OCSP response signature
            boolean isValidSignature = false;
            X509CertificateHolder[] certs = basicResp.getCerts();
            // When the response embeds certificates, any one that verifies the signature is
            // enough, if it is the issuer's own or one the issuer signed for OCSP signing. The
            // issuer key is tried only when none are embedded.
            if (certs.length != 0) {
                for (X509CertificateHolder cert : certs) {
                    // The verifier uses the default JCA provider on API 28 and later and Bouncy
                    // Castle before that, as chosen by PROVIDER_NAME.
                    JcaContentVerifierProviderBuilder builder = PROVIDER_NAME == null
                        ? new JcaContentVerifierProviderBuilder() : new JcaContentVerifierProviderBuilder().setProvider(PROVIDER_NAME);
                    ExtendedKeyUsage usage = ExtendedKeyUsage.fromExtensions(cert.getExtensions());
                    // The first test matches a responder certificate holding the issuer's own key.
                    // The second accepts a delegated responder whose certificate has the OCSP
                    // signing key purpose and is signed by the issuer key.
                    boolean isIssuerResponder = cert.getSubjectPublicKeyInfo().equals(SubjectPublicKeyInfo.getInstance(issuerPubKey.getEncoded()))
                            || (usage != null && usage.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning) && cert.isSignatureValid(builder.build(issuerPubKey)));
                    if (isIssuerResponder && basicResp.isSignatureValid(builder.build(cert))) {
                        isValidSignature = true;
                        break;
                    }
                }
            } else {
                // Try to validate using issuer public key
                JcaContentVerifierProviderBuilder builder = PROVIDER_NAME == null
                        ? new JcaContentVerifierProviderBuilder() : new JcaContentVerifierProviderBuilder().setProvider(PROVIDER_NAME);
                if (basicResp.isSignatureValid(builder.build(issuerPubKey))) {
                    isValidSignature = true;
                }
            }
            // A response with no acceptable signature is rejected before its statuses are read, so
            // nothing unverified reaches the cache.
            if (!isValidSignature) {
                LogUtil.d("OCSP response signature is incorrect.");
                throw new OcspResponseException("OCSP response signature is incorrect.");
            }

            // Check OCSP response certificate
            SingleResp[] singleResps = basicResp.getResponses();

            if (singleResps == null || singleResps.length == 0) {
                LogUtil.d("No OCSP response found.");
                throw new OcspResponseException("No OCSP response found.");
            }

            SingleResp singleResp = null;
            // Entries are matched to the target by serial number as lowercase hex; serial 255 is
            // compared as "ff" on both sides. With several entries the first match is used, a
            // single entry must match, and no match is an error.
            if (singleResps.length != 1) {
                LogUtil.d("Number of OCSP responses : " + singleResps.length);
                for (SingleResp resp : singleResps) {
                    if (targetSerialNo.equals(resp.getCertID().getSerialNumber().toString(16))) {
                        singleResp = resp;
                        break;
                    }
                }
                if (singleResp == null) {
                    LogUtil.d("No valid OCSP response found.");
                    throw new OcspResponseException("No valid OCSP response found.");
                }
            } else {
                singleResp = singleResps[0];
                if (!targetSerialNo.equals(singleResp.getCertID().getSerialNumber().toString(16))) {
                    LogUtil.d("No valid OCSP response found.");
                    throw new OcspResponseException("No valid OCSP response found.");
                }
            }

            BigInteger respSerialNo = singleResp.getCertID().getSerialNumber();
            LogUtil.d("OCSP response target certificate serial number : " + respSerialNo.toString(16));

            // thisUpdate and nextUpdate are stored with the result. nextUpdate may be absent and
            // is then passed as null.
            thisUpdate = singleResp.getThisUpdate();
            LogUtil.d("thisUpdate : " + thisUpdate.toString());
            nextUpdate = singleResp.getNextUpdate();
            if (nextUpdate != null) {
                LogUtil.d("nextUpdate : " + nextUpdate.toString());
            } else {
                LogUtil.d("nextUpdate : not set");
            }
            Object ocspStatus = singleResp.getCertStatus();
            // Only good and revoked results are cached. An unknown status is returned without
            // caching, so the next check asks the responder again.
            if (ocspStatus == CertificateStatus.GOOD) {
                status = "GOOD";
                LogUtil.d("OCSP status : " + status);
                CacheUtil.createCache(cacheKey, STATUS_GOOD, thisUpdate, nextUpdate);
                return STATUS_GOOD;
            } else if (singleResp.getCertStatus() instanceof RevokedStatus) {
                status = "Revoked";
                LogUtil.d("OCSP status : " + status);
                CacheUtil.createCache(cacheKey, STATUS_REVOKED, thisUpdate, nextUpdate);
                return STATUS_REVOKED;
            } else {
                LogUtil.d("OCSP status : " + ocspStatus);
                return STATUS_UNKNOWN;
            }
        } catch (OCSPException e) {
            // response not valid or signature validation failed
            LogUtil.d("OCSP response is not valid or signature validation failed. " + e.getMessage());
            // OCSPException here comes from decoding the basic response or checking its signature.
            throw new OcspResponseException("OCSP response is not valid or signature validation failed.", e);
        } catch (CertificateException | OperatorCreationException | CertException e) {
            LogUtil.d("Failed to validate OCSP response signature. " + e.getMessage());
            throw new OcspResponseException("Failed to validate OCSP response signature.", e);
        }
    }

    /**
     * Check whether the given hostname and certificates are pinned.
     *
     * @param certChain
     *          Certificate chain to validate.
     * @param hostname
     *          TLS host.
     * @return
     *         true Valid or PinningCertificates is disabled or no hostname found.
     *         false Invalid.
     * @throws OcspParameterException
     *          PinningCertificates is enabled but incorrect parameter is set.
     * @see PinningCertificates
     */
    public static boolean checkPins(List<X509Certificate> certChain, String hostname) throws OcspParameterException {
        LogUtil.d("checkPins start.");
        // Reading the volatile field once keeps the null check and the call on the same instance.
        PinningCertificates pinningCertificates = sPinningCertificates;
        if (hostname == null || pinningCertificates == null) {
            LogUtil.d("Pinning certificates is disabled or no hostname found. Skip checkPins.");
            return true;
        }
        boolean ret;
        try {
            ret = pinningCertificates.checkPins(certChain, hostname);
        } catch (RuntimeException e) {
            // Runtime failures inside the pinning check become parameter exceptions carrying the
            // same message.
            throw new OcspParameterException(e.getMessage());
        }
        LogUtil.d("checkPins end. ret : " + ret);
        return ret;
    }

    /**
     * Undoes the traffic tag set by setTheadStatsTagIfneed. The HTTP paths call it only when that
     * method reported it set the tag.
     */
    private static void clearThreadStatsTag() {
        TrafficStats.clearThreadStatsTag();
    }

    /**
     * Delete all cache files.
     * If OcspUtil is not initialized, do nothing.
     */
    public static void deleteCache() {
        LogUtil.d("deleteCache() start");
        boolean isInitialized = isInitialized();
        if (!isInitialized) {
            LogUtil.d("OcspUtil has not been initialized. No cache file deleted.");
            return;
        }

        CacheUtil.deleteCache();
        LogUtil.d("deleteCache() end");
    }

    /**
     * Produces the URL-safe form of the DER request used as a GET path segment. It is Base64
     * without line breaks, then URL-encoded so '+', '/' and '=' become %2B, %2F and %3D; the
     * result is plain ASCII.
     */
    private static String encodeBase64UrlString(OCSPReq request) throws IOException {
        byte[] encodedBytes = request.getEncoded();

        // android.util.Base64
        byte[] base64Bytes = android.util.Base64.encode(encodedBytes, android.util.Base64.NO_WRAP);

        String urlString = new String(base64Bytes, Charset.forName("UTF-8"));
        return URLEncoder.encode(urlString, "UTF-8");
    }

    /**
     * Builds the DN-to-alias map of the platform CA store once, under sLockCert. Each subject DN
     * is normalized like the lookups in getRootCertificate, and two roots with the same normalized
     * DN keep the later alias. Any failure resets the map to null, so the next lookup rebuilds it.
     */
    private static void ensureCertNameMapGenerated() {
        // Load root certificates from AndroidCAStore to get each root certificate DN.
        synchronized (sLockCert) {
            if (sCertNameMap == null) {
                sCertNameMap = new HashMap<String, String>();
                try {
                    // AndroidCAStore needs no stream or password, hence the null arguments to
                    // load.
                    sKeyStore = KeyStore.getInstance(CA_PROVIDER_NAME_AFTER_ICS);
                    sKeyStore.load(null, null);

                    Enumeration<String> aliases = sKeyStore.aliases();
                    // Scan all root certificate and generate map(DN->aliases)
                    LogUtil.d("Load root certificate list ...");
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        X509Certificate cert = (X509Certificate) sKeyStore.getCertificate(alias);
                        String name = cert.getSubjectX500Principal().getName();
                        // Normalize DN the same way as in getRootCertificate()
                        name = name.replaceAll(DN_REPLACE_FROM, DN_REPLACE_TO);
                        sCertNameMap.put(name, alias);

                        // Show certificate DN as DEBUGLOG
                        LogUtil.d("  " + name);
                    }
                } catch (KeyStoreException e) {
                    LogUtil.d("Failed to get root certificate. KeyStoreException : " + e.getMessage());
                    sCertNameMap = null;
                } catch (CertificateException e) {
                    LogUtil.d("Failed to get root certificate. CertificateException : " + e.getMessage());
                    sCertNameMap = null;
                } catch (NoSuchAlgorithmException e) {
                    LogUtil.d("Failed to get root certificate. NoSuchAlgorithmException : " + e.getMessage());
                    sCertNameMap = null;
                } catch (IOException e) {
                    LogUtil.d("Failed to get root certificate. IOException : " + e.getMessage());
                    sCertNameMap = null;
                }
            }
        }
    }

    /**
     * Builds a single-entry request whose certificate ID holds SHA-1 hashes of the issuer's name
     * and public key plus the target's serial number. Any failure becomes a request exception.
     * verifyCert rethrows it without a retry, since no request exists to resend.
     */
    private static OCSPReq generateOCSPRequest(X509Certificate cert, X509Certificate issuerCert) throws OcspRequestException {
        try {
            OCSPReqBuilder reqBuilder = new OCSPReqBuilder();
            CertificateID certId = new CertificateID(
                    new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                    new X509CertificateHolder(issuerCert.getEncoded()), cert.getSerialNumber());

            reqBuilder.addRequest(certId);
            OCSPReq ocspRequest = reqBuilder.build();
            return ocspRequest;
        } catch (Exception e) {
            LogUtil.d("Failed to generate OCSP request. " + e.getMessage());
            throw new OcspRequestException("Failed to generate OCSP request. ", e);
        }
    }

    private static String generateRequestUrlString(String urlString, String encodedRequest) {
        String concatUrl = "";
        if (urlString.endsWith("/")) {
            // If urlString ends with '/' , use as it is.
            concatUrl = urlString + encodedRequest;
        } else {
            concatUrl = urlString + "/" + encodedRequest;
        }

        return concatUrl;
    }

    /**
     * Measures the full GET URL in UTF-8 bytes for the POST threshold; since the encoded request
     * is ASCII, this equals its character count. A null or empty URL becomes an IOException, which
     * the callers turn into a request failure.
     */
    private static int getOCSPRequestByte(String requestUrl) throws IOException {
        byte[] encodedUrl;
        if (requestUrl == null || requestUrl.length() == 0) {
            throw new IOException("Failed to encode OCSP request.");
        } else {
            encodedUrl = requestUrl.getBytes(Charset.forName("UTF-8"));
        }

        int OCSPRequestByte = encodedUrl.length;
        LogUtil.d("OCSPRequestByte:" + OCSPRequestByte);
        return OCSPRequestByte;
    }

    /**
     * Returns the first access description that uses the OCSP access method with a URI location;
     * CA issuer entries and non-URI locations are skipped. Returns null when the extension is
     * missing, unreadable or has no such entry.
     */
    private static String getOcspServerUrl(X509Certificate certificate) {
        byte[] authorityInfoAccess = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (authorityInfoAccess == null) {
            LogUtil.d("Certificate doesn't have authority information access points.");
            return null;
        }

        AuthorityInformationAccess info;
        try {
            // getExtensionValue returns the extension value wrapped in a DER OCTET STRING. The
            // octets are unwrapped and parsed again to reach the sequence of access descriptions.
            ASN1InputStream ais = new ASN1InputStream(authorityInfoAccess);
            info = AuthorityInformationAccess.getInstance(ASN1Sequence
                    .getInstance(ASN1Primitive.fromByteArray(((DEROctetString) ais.readObject()).getOctets())));
        } catch (IOException e) {
            LogUtil.d("Cannot read authority information access points.");
            return null;
        }

        for (AccessDescription description : info.getAccessDescriptions()) {
            GeneralName location = description.getAccessLocation();
            if (location.getTagNo() == GeneralName.uniformResourceIdentifier &&
                    X509ObjectIdentifiers.ocspAccessMethod.getId().equals(description.getAccessMethod().getId())) {
                return ((DERIA5String) DERIA5String
                        .getInstance(location.getName())).getString();
            }

        }

        LogUtil.d("Cannot find OCSP responder URL from certificate.");
        return null;
    }

    /**
     * Get current read timeout.
     * Default timeout is 5000 milliseconds.
     *
     * @return
     *          Current read timeout.
     */
    public static int getReadTimeout() {
        return sReadTimeout;
    }

    /**
     * Finds a root in the platform CA store whose normalized subject DN equals this certificate's
     * normalized issuer DN, matching by name alone. Returns null when nothing matches or the map
     * could not be built.
     */
    private static X509Certificate getRootCertificate(X509Certificate x509Certificate) {
        String name;
        X500Principal principal = x509Certificate.getIssuerX500Principal();

        // Normalize DN the same way as the map keys
        name = principal.getName().replaceAll(DN_REPLACE_FROM,DN_REPLACE_TO);

        ensureCertNameMapGenerated();
        if (sCertNameMap != null && sKeyStore != null) {
            try {
                String alias = sCertNameMap.get(name);
                if (alias != null) {
                    return (X509Certificate) sKeyStore.getCertificate(alias);
                }

            } catch (KeyStoreException e) {
                LogUtil.d("Failed to get root certificate. KeyStoreException : " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Connects to the https URL to read the peer chain from the TLS handshake; the cast relies on
     * verifyUrl having accepted only https. Redirects are off, so the certificates belong to the
     * given host and not a redirect target. The connection is disconnected in finally, and any
     * traffic tag set here is cleared.
     */
    private static Certificate[] getServerCertificates(URL url) throws OcspRequestException {
        boolean setThreadStatsTag = setTheadStatsTagIfneed();
        Certificate[] result = null;
        HttpsURLConnection connection = null;

        try {
            connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setInstanceFollowRedirects(false);

            // set timeout
            connection.setConnectTimeout(sConnectTimeout);
            LogUtil.d("Get server certificates connect timeout : " + connection.getConnectTimeout());

            connection.setReadTimeout(sReadTimeout);
            LogUtil.d("Get server certificates read timeout : " + connection.getReadTimeout());

            LogUtil.d("Connect to server to get certificates. (HttpsURLConnection)");
            // connect performs the TLS handshake, and getServerCertificates is only valid after
            // that.
            connection.connect();

            result = connection.getServerCertificates();
        } catch (IOException e) {
            LogUtil.d("Failed to get server certificates. " + e.getMessage());
            throw new OcspRequestException("Failed to get server certificates.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (setThreadStatsTag) {
                clearThreadStatsTag();
            }
        }

        return result;
    }

    /**
     * Gives each socket request its own id even when several checks run at once.
     */
    private static int getSessionId() {
        return sSessionId.incrementAndGet();
    }

    private static String getSessionIdLog(int sessionId) {
        return "(sessionId:" + sessionId + ") ";
    }

    /**
     * Sends the request over raw sockets, racing at most one IPv4 and one IPv6 responder address
     * in separate threads, and waits up to SESSION_SOCKET_TIMEOUT. The session registered under a
     * new id collects results through the callback and is removed in finally. Returns the first
     * response received, else throws the recorded error, else a generic failure.
     */
    private static OCSPResp getSocketOcspResponse(final OCSPReq request, URL url, boolean post) throws OcspRequestException {
        // get sessionId
        final int sessionId = getSessionId();
        LogUtil.d(getSessionIdLog(sessionId) + "OCSP socket start.");

        // register session
        final OCSPSession session = new OCSPSession();
        synchronized (sOCSPSession) {
            sOCSPSession.put(sessionId, session);
        }

        try {
            // callback class
            SocketOcspThread.SocketResultCallback cb = new SocketOcspThread.SocketResultCallback() {
                @Override
                public void onComplete(int sessionId, OCSPResp resp, OcspRequestException e) {
                    // get OcspSession
                    LogUtil.d(getSessionIdLog(sessionId) + "onComplete");
                    OCSPSession session;
                    synchronized (sOCSPSession) {
                        session = sOCSPSession.get(sessionId);
                    }

                    if (session == null) {
                        LogUtil.d(getSessionIdLog(sessionId) + "Not found session.");
                        return;
                    }

                    // get lock for socket sync
                    synchronized (session.socketLock) {
                        // Each started thread reports once and decrements the count, so the count
                        // reaches zero only when the last pending thread has reported.
                        session.socketRequestCount--;
                        // A later failure of the other family keeps a response already received.
                        if (resp != null) {
                            session.socketOcspResponse = resp;
                        }
                        // Every report overwrites the exception, including with null from a
                        // successful one. The caller therefore sees an error only when no response
                        // came.
                        session.socketOcspException = e;

                        // Example: if IPv4 fails first, the count drops from 2 to 1 without waking
                        // the caller, and the IPv6 result decides.
                        if (resp == null && session.socketRequestCount > 0) {
                            // resp is null and there are other connect (resp is error but other connect may has resp)
                            if (e != null) {
                                LogUtil.d(getSessionIdLog(sessionId) + "Received error. " + e.getMessage());
                            }
                        } else {
                            /* case below
                             * [1] resp is not null -> received resp.
                             * [2] resp is null and socketRequestCount <= 0.
                             *     -> No more connect except this thread.
                             */
                            LogUtil.d(getSessionIdLog(sessionId) + "Received OCSP response.");
                            session.socketLock.notify();
                        }
                    }
                }
            };

            // get server address
            final InetAddress[] address;
            // Resolving the host may throw UnknownHostException, which is handled below as a
            // request failure.
            address = InetAddress.getAllByName(url.getHost());

            // start SocketOcspThread
            SocketOcspThread ocspThreadV4 = null;
            SocketOcspThread ocspThreadV6 = null;
            for (InetAddress addr : address) {
                // Addresses that cannot reach a remote responder are skipped. Only the first IPv4
                // and first IPv6 address get a thread, so two IPv4 and one IPv6 address start two
                // threads.
                if (addr.isLinkLocalAddress() ||    // link local(169.***,fe80::***)
                        addr.isLoopbackAddress() || // loop back
                        addr.isAnyLocalAddress() || // any local(0.***,::***)
                        addr.isMulticastAddress()) {    // multicast
                    // ignore!
                    continue;
                }

                if (ocspThreadV4 == null && addr instanceof Inet4Address) {
                    LogUtil.d(getSessionIdLog(sessionId) + "Found IPv4 address. " + addr.toString());
                    ocspThreadV4 = new SocketOcspThread(sessionId, request, url, addr, post, cb);

                    // The count is raised before any thread starts, so an early callback cannot
                    // see it reach zero too soon.
                    session.socketRequestCount++;
                } else if (ocspThreadV6 == null && addr instanceof Inet6Address) {
                    LogUtil.d(getSessionIdLog(sessionId) + "Found IPv6 address. " + addr.toString());
                    ocspThreadV6 = new SocketOcspThread(sessionId, request, url, addr, post, cb);

                    session.socketRequestCount++;
                }
            }

            // check server address
            if (ocspThreadV4 == null && ocspThreadV6 == null) {
                LogUtil.d(getSessionIdLog(sessionId) + "Failed to send OCSP request. unknown host.");
                throw new OcspRequestException("Failed to send OCSP request. unknown host");
            }

            // wait all request complete
            synchronized (session.socketLock) {
                // Threads start while this thread holds socketLock. Their callbacks need that
                // lock, so none can notify before wait releases it, and no notification is missed.
                if (ocspThreadV4 != null) {
                    ocspThreadV4.start();
                }
                if (ocspThreadV6 != null) {
                    ocspThreadV6.start();
                }

                LogUtil.d(getSessionIdLog(sessionId) + "Wait to send OCSP request.");

                // Returns on the first notify or after 10 seconds. Both threads are then
                // interrupted whether or not they finished, and results that arrive later find no
                // session.
                session.socketLock.wait(SESSION_SOCKET_TIMEOUT);

                if(ocspThreadV4 != null) {
                    ocspThreadV4.interrupt();
                }
                if(ocspThreadV6 != null) {
                    ocspThreadV6.interrupt();
                }
            }

            LogUtil.d(getSessionIdLog(sessionId) + "OCSP socket end.");

            // A stored response takes priority over any recorded error.
            if (session.socketOcspResponse != null) {
                return session.socketOcspResponse;
            } else {
                if (session.socketOcspException != null) {
                    LogUtil.d(getSessionIdLog(sessionId) + "Failed to send OCSP request. " + session.socketOcspException);
                    throw session.socketOcspException;
                }
            }
        } catch (UnknownHostException e) {
            LogUtil.d(getSessionIdLog(sessionId) + "Failed to send OCSP request. " + e.getMessage());
            throw new OcspRequestException("Failed to send OCSP request. " + e.getMessage());
        } catch (InterruptedException e) {
            LogUtil.d(getSessionIdLog(sessionId) + "Failed to send OCSP request. " + e.getMessage());
            throw new OcspRequestException("Failed to send OCSP request. " + e.getMessage());
        } finally {
            // delete session
            synchronized (sOCSPSession) {
                // After removal, callbacks from threads still running end at the "Not found
                // session" branch.
                sOCSPSession.remove(sessionId);

                LogUtil.d(getSessionIdLog(sessionId) + "Remove session.");
            }
        }

        // Reached when the wait ran out, or was woken, with neither a response nor an error
        // recorded.
        LogUtil.d(getSessionIdLog(sessionId) + "Failed to send OCSP request.");
        throw new OcspRequestException("Failed to send OCSP request.");
    }

    /**
     * Build certificate chain ending with a trusted root certificate.
     */
    public static List<X509Certificate> getTrustedChain(Certificate[] certs) {
        // Walks the certificates in the given order, appending each, and stops at the first whose
        // issuer DN names a store root; it appends that root and drops the rest. Returns null when
        // no certificate leads to a known root. Each element must be an X509Certificate.
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        for (Certificate cert : certs) {
            chain.add((X509Certificate) cert);
            X509Certificate eeCert = (X509Certificate) cert;
            X509Certificate rootCert = getRootCertificate(eeCert);
            if (rootCert != null) {
                LogUtil.d("Root certificate found. DN : " + rootCert.getSubjectX500Principal().getName());
                chain.add(rootCert);
                return chain;
            }
        }
        return null;
    }

    /**
     * Check whether OCSP is initialized.
     *
     * @return
     *          true Initialized.
     *          false Not initialized.
     */
    public static boolean isInitialized() {
        // Check init state by using CacheUtil.
        return CacheUtil.isInitialized();
    }

    /**
     * Check whether PinningCertificates is initialized.
     *
     * @return
     *          true Enabled.
     *          false Disabled.
     * @see #init(Context, int)
     */
    public static boolean isPinningCertificatesEnabled() {
        // True once init(Context, int) has published a pinning instance.
        boolean isEnabled = false;
        if (sPinningCertificates != null) {
            isEnabled = true;
        }

        return isEnabled;
    }

    private static OCSPResp sendOCSPRequest(OCSPReq request, String urlString) throws OcspRequestException {
        // Default send uses GET unless the encoded GET URL exceeds OCSP_REQUEST_SIZE_THRESHOLD.
        return sendOCSPRequest(request, urlString, false);
    }

    private static OCSPResp sendOCSPRequest(OCSPReq request, String urlString, boolean post) throws OcspRequestException {
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            LogUtil.d("Failed to send OCSP request. " + e.getMessage());
            throw new OcspRequestException("Failed to send OCSP request.", e);
        }

        // Use Socket to send OCSP request when Cleartext HTTP traffic is disabled and the URL is not https
        if (!NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted()
            && !"https".equals(url.getProtocol())) {

            // The platform refuses HttpURLConnection for cleartext http when the network security
            // policy forbids it. Plain-http responders are therefore reached through socket
            // threads that write HTTP/1.1 by hand.
            return getSocketOcspResponse(request,url,post);

        }else {
            LogUtil.d("OCSP request send by HttpURLConnection");
            // https responders, and http ones when cleartext is allowed, use HttpURLConnection.
            return sendOCSPRequest_LMR1_or_Earlier(request, urlString, post);
        }
    }

    /**
     * Sends the request with HttpURLConnection and returns the parsed response only for HTTP 200;
     * any other code is thrown as a request failure. The GET URL is built first only to measure
     * it. If post is set or the URL is too long, the DER request is POSTed to the plain responder
     * URL instead.
     */
    private static OCSPResp sendOCSPRequest_LMR1_or_Earlier(OCSPReq request, String urlString, boolean post) throws OcspRequestException {
        OCSPResp ocspResp = null;
        boolean setThreadStatsTag = setTheadStatsTagIfneed();
        HttpURLConnection connection = null;
        try {
            String encodedRequest = encodeBase64UrlString(request);
            URL url = new URL(generateRequestUrlString(urlString, encodedRequest));
            // Example: a 300-byte GET URL exceeds the 255-byte threshold and goes by POST. A
            // 200-byte one goes by GET unless post is forced.
            if (post || getOCSPRequestByte(url.toString()) > OCSP_REQUEST_SIZE_THRESHOLD) {
                url = new URL(urlString);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                // The POST body is the raw DER request, not the Base64 form used in GET paths.
                connection.setRequestProperty("Content-Type", "application/ocsp-request");
                connection.setRequestProperty("Accept", "application/ocsp-response");
                connection.setDoOutput(true);

                // set timeout
                connection.setConnectTimeout(sConnectTimeout);
                LogUtil.d("OCSP request connect timeout : " + connection.getConnectTimeout());

                connection.setReadTimeout(sReadTimeout);
                LogUtil.d("OCSP request read timeout : " + connection.getReadTimeout());

                LogUtil.d("Send OCSP POST request.");
                DataOutputStream outStream = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));

                byte[] outBytes = request.getEncoded();
                outStream.write(outBytes);
                outStream.flush();
                // The body is written and closed before getResponseCode, which then completes the
                // exchange.
                outStream.close();
            } else {
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                connection.setDoOutput(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/ocsp-request");
                connection.setRequestProperty("Accept", "application/ocsp-response");

                // set timeout
                connection.setConnectTimeout(sConnectTimeout);
                LogUtil.d("OCSP request connect timeout : " + connection.getConnectTimeout());

                connection.setReadTimeout(sReadTimeout);
                LogUtil.d("OCSP request read timeout : " + connection.getReadTimeout());

                LogUtil.d("Send OCSP GET request.");
                connection.connect();
            }

            LogUtil.d("OCSP response responseCode : " + connection.getResponseCode());
            LogUtil.d("OCSP response Content-Length : " + connection.getContentLength());
            LogUtil.d("OCSP response Content-Type : " + connection.getContentType());

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The body is read to end of stream and parsed as a DER OCSP response. A body that
                // does not parse surfaces as an IOException, and so as a request failure.
                while (true) {
                    byte[] buf = new byte[RESPONSE_BUFFER_SIZE];

                    int len = input.read(buf);
                    if (len < 0) {
                        break;
                    }
                    output.write(buf, 0, len);
                }
                input.close();
                ocspResp = new OCSPResp(output.toByteArray());

                LogUtil.d("OCSP response status : " + ocspResp.getStatus());
            } else {
                LogUtil.d("Failed to send OCSP request. response code : " + connection.getResponseCode());
                throw new OcspRequestException("Failed to send OCSP request. response code : " + connection.getResponseCode());
            }
        } catch (IOException e) {
            LogUtil.d("Failed to send OCSP request. " + e.getMessage());
            throw new OcspRequestException("Failed to send OCSP request.", e);
        } catch (IndexOutOfBoundsException e) {
            LogUtil.d("Failed to send OCSP request. " + e.getMessage());
            throw new OcspRequestException("Failed to send OCSP request.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (setThreadStatsTag) {
                clearThreadStatsTag();
            }
        }
        return ocspResp;
    }

    /**
     * Set connect timeout when get certificates.
     * Default timeout is 5000 milliseconds.
     *
     * @param timeout
     *          Timeout in milliseconds.
     * @throws OcspParameterException
     *          Incorrect parameter(timeout parameter is lower than 0)
     */
    public static void setConnectTimeout(int timeout) throws OcspParameterException {
        LogUtil.d("setConnectTimeout() start");
        LogUtil.d("Timeout : " + timeout);

        // Zero is accepted. HttpURLConnection treats 0 as no timeout, and the socket path's
        // selector treats 0 as waiting indefinitely.
        if (timeout < 0) {
            LogUtil.d("Connect timeout must be zero or higher.");
            throw new OcspParameterException("Connect timeout must be zero or higher.");
        } else {
            sConnectTimeout = timeout;
        }

        LogUtil.d("setConnectTimeout() end");
    }

    /**
     * Set read timeout when get certificates.
     * Default timeout is 5000 milliseconds.
     *
     * @param timeout
     *          Timeout in milliseconds.
     * @throws OcspParameterException
     *          Incorrect parameter(timeout parameter is lower than 0)
     */
    public static void setReadTimeout(int timeout) throws OcspParameterException {
        LogUtil.d("setReadTimeout() start");
        LogUtil.d("Timeout : " + timeout);

        // Zero means no read timeout for HttpURLConnection. The socket threads do not use this
        // value.
        if (timeout < 0) {
            LogUtil.d("Read timeout must be zero or higher.");
            throw new OcspParameterException("Read timeout must be zero or higher.");
        } else {
            sReadTimeout = timeout;
        }

        LogUtil.d("setReadTimeout() end");
    }

    /**
     * Tags the thread's traffic with 0 only when it reports no tag (-1), and returns true so the
     * caller knows to clear it. A tag already set by the app is left alone.
     */
    private static boolean setTheadStatsTagIfneed() {
        boolean willreverse = false;
        if (TrafficStats.getThreadStatsTag() == -1) {
            TrafficStats.setThreadStatsTag(0);
            willreverse = true;
        }
        return willreverse;
    }

    /**
     * Longest time, in milliseconds, that getSocketOcspResponse waits for its socket threads.
     */
    private static final int SESSION_SOCKET_TIMEOUT = 10 * 1000;
    /**
     * One socket attempt against one responder address. It connects, writes a hand-built HTTP/1.1
     * request, parses the reply and follows 300 to 303 redirects, reporting the outcome through
     * the callback.
     */
    public static class SocketOcspThread extends Thread {
        private ServerInfo serverInfo = new ServerInfo();
        private OCSPReq request;
        private InetAddress inetAddress;
        private boolean sendRetryPost;
        private SocketOcspThread.SocketResultCallback cb;
        private int sessionId;

        /**
         * Receives the session id with either a response or an exception, which
         * getSocketOcspResponse stores in the session.
         */
        public interface SocketResultCallback {
            void onComplete(int sessionId, OCSPResp resp, OcspRequestException e);
        }

        /**
         * sendRetryPost forces POST for this attempt even when a GET would fit under the
         * threshold.
         */
        public SocketOcspThread(int sessionId, OCSPReq request, URL url, InetAddress address, boolean sendRetryPost, SocketResultCallback cb) {
            this.request = request;
            this.inetAddress = address;
            this.sendRetryPost = sendRetryPost;
            this.cb = cb;
            this.sessionId = sessionId;

            updateServerInfo(url);
        }

        /**
         * Opens a non-blocking channel and waits up to sConnectTimeout for the connection. The
         * channel is returned only when finishConnect succeeds. A timeout, an incomplete connect
         * or an interrupt of this thread closes it and throws IOException.
         */
        private SocketChannel connect() throws IOException {
            LogUtil.d(getSessionIdLog(sessionId) + "connect() start. ["+ inetAddress.toString() + "]");

            Selector selector = Selector.open();
            SocketChannel socketChannel = SocketChannel.open();
            try {
                socketChannel.configureBlocking(false);

                socketChannel.connect(new InetSocketAddress(this.inetAddress, serverInfo.port));
                socketChannel.register(selector, SelectionKey.OP_CONNECT);

                selector.select(sConnectTimeout);
            } catch (IOException e) {
                socketChannel.close();
                selector.close();
                throw e;
            }

            Set<SelectionKey> selectionKeys = selector.selectedKeys();
            Iterator<SelectionKey> it = selectionKeys.iterator();

            // Thread.interrupted clears the flag while checking it. An interrupt from
            // getSocketOcspResponse is consumed here and turns into a connect failure.
            while (it.hasNext() && !Thread.interrupted()) {
                SelectionKey selectionKey = (SelectionKey) it.next();
                it.remove();

                if (selectionKey.isConnectable()) {
                    if (socketChannel.finishConnect()) {
                        LogUtil.d(getSessionIdLog(sessionId) + "connect() end. ["+ inetAddress.toString() + "]");
                        selector.close();
                        return socketChannel;
                    } else {
                        break;
                    }
                }
            }

            socketChannel.close();
            selector.close();
            LogUtil.d(getSessionIdLog(sessionId) + "connect() failed. ["+ inetAddress.toString() + "]");
            throw new IOException("connect failed.");
        }

        /**
         * Builds the raw HTTP/1.1 request with the same POST rule as the HttpURLConnection path.
         * POST carries the DER request, with its length as Content-Length. GET puts the encoded
         * request in the path: "/ocsp/" gives "GET /ocsp/<request>", and an empty path gives "GET
         * /<request>".
         */
        private CustomOutputStream getRequestContent() throws IOException {
            CustomOutputStream customOutputStream = new CustomOutputStream();

            try {
                String encodedRequest = encodeBase64UrlString(request);

                if (sendRetryPost ||
                        getOCSPRequestByte(generateRequestUrlString(this.serverInfo.accessURL, encodedRequest)) > OCSP_REQUEST_SIZE_THRESHOLD) {
                    LogUtil.d(getSessionIdLog(sessionId) + "REQUEST：POST " + serverInfo.path + " HTTP/1.1");

                    customOutputStream.writeBytes("POST " + serverInfo.path + " HTTP/1.1\r\n");
                    customOutputStream.writeBytes("Content-Type: application/ocsp-request\r\n");
                    customOutputStream.writeBytes("Accept: application/ocsp-response\r\n");
                    customOutputStream.writeBytes("Content-Length: " + request.getEncoded().length + "\r\n");
                    customOutputStream.writeBytes("User-Agent: " + USER_AGENT + "\r\n");
                    customOutputStream.writeBytes("Host: " + serverInfo.url.getHost() + "\r\n");
                    customOutputStream.writeBytes("\r\n");
                    customOutputStream.write(request.getEncoded());

                } else {
                    if (serverInfo.hasPath) {
                        // Stripping the trailing '/' changes serverInfo.path itself, so a later
                        // pass in the same thread uses the shortened path.
                        if (serverInfo.path.endsWith("/")) {
                            // drop the trailing '/'
                            serverInfo.path = serverInfo.path.substring(0, serverInfo.path.length()-1);
                        }

                        LogUtil.d(getSessionIdLog(sessionId) + "REQUEST：GET " + serverInfo.path + "/" + encodedRequest + " HTTP/1.1");

                        customOutputStream.writeBytes("GET " + serverInfo.path + "/" + encodedRequest + " HTTP/1.1\r\n");
                    } else {
                        LogUtil.d(getSessionIdLog(sessionId) + "REQUEST：GET /" + encodedRequest + " HTTP/1.1");
                        customOutputStream.writeBytes("GET /" + encodedRequest + " HTTP/1.1\r\n");
                    }
                    customOutputStream.writeBytes("Content-Type: application/ocsp-request\r\n");
                    customOutputStream.writeBytes("Accept: application/ocsp-response\r\n");
                    customOutputStream.writeBytes("User-Agent: " + USER_AGENT + "\r\n");
                    customOutputStream.writeBytes("Host: " + serverInfo.url.getHost() + "\r\n");
                    customOutputStream.writeBytes("\r\n");
                }

                return customOutputStream;
            } catch (IOException e) {
                LogUtil.d(getSessionIdLog(sessionId) + "Failed to create OutputStream.");
                throw new IOException("Failed to create OutputStream.");
            }
        }

        private void updateServerInfo(URL url){
            serverInfo.url = url;
            serverInfo.accessURL = url.toString();
            serverInfo.port = serverInfo.url.getPort();
            if (serverInfo.port == -1) {
                serverInfo.port = 80;
            }
            serverInfo.path = serverInfo.url.getPath();
            if (serverInfo.path == null || serverInfo.path.equals("")) {
                serverInfo.path = "/";
                serverInfo.hasPath = false;
            } else {
                serverInfo.hasPath = true;
            }
        }

        /**
         * Waits up to 10 ms for the channel to become writable, then issues one write of the whole
         * request and returns the byte count it reported. Getting no writable key in that window,
         * or being interrupted, is reported as IOException.
         */
        private int write(SocketChannel socketChannel) throws IOException {
            LogUtil.d(getSessionIdLog(sessionId) + "write() start. ["+ inetAddress.toString() + "]");

            CustomOutputStream customOutputStream = getRequestContent();
            byte[] requestContent = customOutputStream.toByteArray();
            ByteBuffer buf = ByteBuffer.wrap(requestContent);
            customOutputStream.close();

            Selector selector = Selector.open();
            socketChannel.register(selector, SelectionKey.OP_WRITE);

            selector.select(10);

            Set<SelectionKey> selectionKeys = selector.selectedKeys();
            Iterator<SelectionKey> it = selectionKeys.iterator();

            while (it.hasNext() && !Thread.interrupted()) {
                SelectionKey selectionKey = (SelectionKey) it.next();
                it.remove();

                if (selectionKey.isWritable()) {
                    int result = socketChannel.write(buf);

                    LogUtil.d(getSessionIdLog(sessionId) + "write() end. write length: " + result + " [" + inetAddress.toString() + "]");

                    selector.close();
                    return result;
                }
            }

            selector.close();
            LogUtil.d(getSessionIdLog(sessionId) + "write() failed. [" + inetAddress.toString() + "]");
            throw new IOException("write failed.");
        }

        @Override
        public void run() {
            // Each loop pass opens a new connection. Only 300 to 303 with a redirect location
            // continues the loop; every other ending reports to the callback and leaves.
            LogUtil.d(getSessionIdLog(sessionId) + "run() start.");
            setTheadStatsTagIfneed();

            SocketChannel socketChannel = null;
            try {
                for (int i = 0;; i++) {
                    if (i >= REDIRECT_LIMIT) {
                        LogUtil.d(getSessionIdLog(sessionId) + "Redirect count limit over.");
                        cb.onComplete(sessionId, null, new OcspRequestException("Failed to send OCSP request. Redirect count limit over"));
                        break;
                    }

                    socketChannel = connect();

                    write(socketChannel);

                    HttpResponseParser responseParser = new HttpResponseParser(new InputStreamEx(socketChannel));
                    socketChannel.close();

                    int responseCode = responseParser.getResponseCode();
                    switch (responseCode) {
                        case 300:
                        case 301:
                        case 302:
                        case 303:
                            // The redirect replaces accessURL, which the next pass uses for the
                            // GET size check.
                            serverInfo.accessURL = responseParser.getRedirectURL();
                            if (serverInfo.accessURL == null) {
                                LogUtil.d(getSessionIdLog(sessionId) + "Failed to send OCSP request. response code : " + responseParser.getResponseCode());
                                cb.onComplete(
                                        sessionId, null,
                                        new OcspRequestException("Failed to send OCSP request. response code : " + responseParser.getResponseCode()));

                                // leave switch, then the loop
                                break;
                            } else {
                                continue;
                            }
                        case 200:
                            // A body that is not a valid OCSP response makes the constructor throw
                            // IOException, which is reported as a generic failure below.
                            cb.onComplete(sessionId, new OCSPResp(responseParser.getContentBytes()), null);
                            break;
                        default:
                            LogUtil.d(getSessionIdLog(sessionId) + "Failed to send OCSP request. response code : " + responseParser.getResponseCode());
                            cb.onComplete(
                                    sessionId, null,
                                    new OcspRequestException("Failed to send OCSP request. response code : " + responseParser.getResponseCode()));
                    }

                    // break for
                    break;
                }
            } catch (IOException e) {
                // An IOException from connect, write, parsing or the response constructor ends
                // this attempt with one failure report. The session then decides whether the other
                // address family can still answer.
                LogUtil.d(getSessionIdLog(sessionId) + "Failed to send OCSP request.");
                cb.onComplete(sessionId, null, new OcspRequestException("Failed to send OCSP request."));
            } finally {
                // close socketChannel
                if (socketChannel != null) {
                    try {
                        socketChannel.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }

                // Cleared without checking the earlier call's result, leaving the thread untagged
                // on exit.
                clearThreadStatsTag();

                LogUtil.d(getSessionIdLog(sessionId) + "run() end.");
            }
        }

        /**
         * Connection target and request path for one socket thread, derived from the responder URL
         * in updateServerInfo.
         */
        public static class ServerInfo {
            // Original URL; redirects only update accessURL.
            private URL url;
            private String accessURL;

            // request path taken from url
            // Examples:
            //   "/" for "http://www.google.com/"
            //   "/" for "http://www.google.com"
            //   "/foo/" for "http://www.google.com/foo/"
            //   "/foo" for "http://www.google.com/foo"
            private String path;
            /**
             * Port from the URL, or 80 when the URL names none.
             */
            private int port;

            /**
             * False when the URL had no path. path then holds "/" and the GET line is built as
             * "/<request>".
             */
            boolean hasPath;

            private ServerInfo() {
            }
        }

        /**
         * Byte buffer for the hand-built request. writeBytes encodes strings with the platform
         * default charset, which is UTF-8 on Android; the header text is ASCII.
         */
        public static class CustomOutputStream extends ByteArrayOutputStream {
            private CustomOutputStream() {
            }

            public void writeBytes(String str) throws IOException {
                write(str.getBytes());
            }
        }
    }

    /**
     * State shared between getSocketOcspResponse and its socket threads. The callback updates
     * every field under socketLock.
     */
    public static class OCSPSession {
        private final Object socketLock = new Object();
        /**
         * Holds the first response received; a later failure does not clear it.
         */
        private OCSPResp socketOcspResponse = null;
        private OcspRequestException socketOcspException = null;
        /**
         * Number of started threads that have not reported yet.
         */
        private int socketRequestCount = 0;
    }
}
