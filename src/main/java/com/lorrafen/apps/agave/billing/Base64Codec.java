/*
 * Turns Base64 text into bytes, raising Base64DecoderException for null input or for text the
 * platform decoder rejects.
 */
package com.lorrafen.apps.agave.billing;

import android.util.Base64;

import com.lorrafen.apps.agave.commerce.billing.Base64DecoderException;

/**
 * Base64 decoding of the stored account properties and keys.
 */
public class Base64Codec {

    private Base64Codec() {
    }

    public static byte[] decode(String source) throws Base64DecoderException {
        if (source == null) {
            throw new Base64DecoderException("nothing to decode");
        }
        // Android's decoder reports bad characters or padding with IllegalArgumentException; only
        // its message is carried over.
        try {
            return Base64.decode(source, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
