/*
 * Checks store purchase signatures in two steps: generatePublicKey decodes a Base64 X.509 key into
 * an RSA PublicKey, and verify uses that key to check a Base64 SHA1withRSA signature over the
 * UTF-8 bytes of the signed text. Neither method keeps state between calls.
 */
package com.fenvidex.businesscardreader.billing.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks a store purchase's signature against the app's public key. */
public class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /** The key from its Base64 X.509 form; throws IllegalArgumentException when it is no key. */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (Exception e) {
            // Bad Base64, an encoding that is not X.509 and an unavailable algorithm all come out
            // as this one unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Any failure, such as undecodable Base64 or a key of the wrong type, returns false just as a
     * mismatch does, so a caller cannot tell a bad signature from bad input.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
