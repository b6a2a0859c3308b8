package com.ixvano.android.ocsplib;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Certificate pinning per host name. The pins come from a raw resource whose lines read
 * "hostname base64(SHA-256 of the certificate's SubjectPublicKeyInfo)"; '#' starts a comment.
 * A host without pins passes; a pinned host passes when any certificate of its chain carries one of its pins.
 */
class PinningCertificates {
    private final Map<String, Set<String>> mPins = new HashMap<>();

    void init(Context context, int resultCode) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(resultCode), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
                if (fields.length == 2) {
                    mPins.computeIfAbsent(fields[0].toLowerCase(), k -> new HashSet<>()).add(fields[1]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read pins. " + e.getMessage(), e);
        }
    }

    boolean checkPins(List<X509Certificate> certChain, String hostname) {
        if (certChain == null) {
            throw new IllegalArgumentException("No certificate chain.");
        }
        Set<String> pins = mPins.get(hostname.toLowerCase());
        if (pins == null) {
            return true;
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            for (X509Certificate cert : certChain) {
                byte[] hash = sha256.digest(cert.getPublicKey().getEncoded());
                if (pins.contains(Base64.encodeToString(hash, Base64.NO_WRAP))) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return false;
    }
}
