/*
 * Parses a PEM X.509 certificate and logs its subject and validity range at info level, returning
 * nothing. Null or blank input and parse errors are logged as warnings rather than thrown.
 */
package com.mivivan.sdk.Util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 证书自检：打印 PEM 证书的主题和有效期
 */
public class CertUtil {
    private static final String TAG = "GWSDK";

    public static void getCertInfo(String pem) {
        if (pem == null || pem.trim().isEmpty()) {
            Log.w(TAG, "getCertInfo: cert is empty");
            return;
        }
        try {
            // The PEM text's UTF-8 bytes go straight to the X.509 factory, which accepts Base64
            // PEM with its BEGIN and END lines.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
            Log.i(TAG, "getCertInfo: subject " + cert.getSubjectX500Principal().getName()
                    + ", valid " + cert.getNotBefore() + " - " + cert.getNotAfter());
        } catch (Exception e) {
            Log.w(TAG, "getCertInfo: " + e);
        }
    }
}
