/*
 * Decides whether another installed package is the expected authenticator by checking its name and
 * the SHA-256 of its signing certificate. On API 28 and up, hasSigningCertificate compares the
 * digest. On older versions, the single signature's bytes are hashed here and compared with
 * MessageDigest.isEqual. Any exception, including a package that is not installed, gives false.
 */
package com.raldetia.agency;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

/** Checks that a peer package is the authenticator signed with the pinned certificate. */
final class TrustedPeer {
    static final String PACKAGE = "com.raldetia.authenticator";
    static final String SHA256 = "082b24ac35652d0b2432253e8fc5000187d14f0027f7494357654e9b95f7e82a";
    static final String DEBUG_SHA256 = "134ec12ea54809d1b14ca4b047485396cae255d46fc123faa8443391bb5221e3";

    static boolean isTrusted(Context context, String packageName) {
        // The name is checked first, so no package manager lookup happens for any other package.
        if (!PACKAGE.equals(packageName)) return false;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= 28) {
                return packageManager.hasSigningCertificate(packageName, expectedDigest(),
                        PackageManager.CERT_INPUT_SHA256);
            }
            @SuppressWarnings("deprecation")
            PackageInfo info = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // A package with no signer or with more than one signer is rejected, not accepted when
            // one of them matches.
            return signatures != null && signatures.length == 1 && matchesCertificate(signatures[0].toByteArray());
        } catch (Exception error) {
            return false;
        }
    }

    /** Returns the pinned certificate digest as bytes. */
    static byte[] expectedDigest() {
        return digest(SHA256);
    }

    private static byte[] digest(String source) {
        // Parses the hex string two characters at a time into 32 bytes, and a shorter or non-hex
        // source throws.
        byte[] value = new byte[32];
        for (int i = 0; i < value.length; i++) {
            int offset = i * 2;
            value[i] = (byte) Integer.parseInt(source.substring(offset, offset + 2), 16);
        }
        return value;
    }

    /** Compares the SHA-256 of a signing certificate with the pinned digest. */
    static boolean matchesCertificate(byte[] certificate) {
        return matchesDigest(certificate, expectedDigest());
    }

    private static boolean matchesDigest(byte[] certificate, byte[] trusted) {
        if (certificate == null) return false;
        try {
            // MessageDigest.isEqual does not stop at the first differing byte.
            return MessageDigest.isEqual(trusted,
                    MessageDigest.getInstance("SHA-256").digest(certificate));
        } catch (Exception error) {
            return false;
        }
    }

    private TrustedPeer() {}
}
