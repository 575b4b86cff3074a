/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and passes ciphertext
 * around as Base64 text. The public encrypt and decrypt turn the password into a 32-character
 * lowercase hex SHA-256 prefix, then call the private crypt. crypt copies the UTF-8 bytes of that
 * prefix into the 32-byte key field and those of the IV string into the 16-byte iv field, then
 * runs the shared Cipher. The key, iv and cipher are instance fields reused by every call, so one
 * AesCipher carries state from call to call.
 */
package com.lorrafen.apps.agave.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private enum CipherMode {

        ENCRYPT, DECRYPT

    }

    /**
     * Created once in the constructor and given a fresh init on every crypt call, so each
     * operation runs with the key and IV set up for that call.
     */
    Cipher cipher;
    byte[] key = new byte[32];
    byte[] iv = new byte[16];

    public AesCipher() throws NoSuchAlgorithmException,
            NoSuchPaddingException {

        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

    }

    private String crypt(String data, String password,
                         CipherMode cipherMode, String initVector)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {

        String newData = "";

        // make sure size of my key and iv are not too long
        int keyLenSrc = password.getBytes("UTF-8").length;
        // At most 32 key bytes and 16 IV bytes are copied, and longer inputs are cut off, so a
        // 20-byte IV contributes only its first 16 bytes.
        int keyLen = (password.getBytes("UTF-8").length > key.length ? key.length
                : keyLenSrc);
        int ivLenSrc = initVector.getBytes("UTF-8").length;
        int ivLen = (initVector.getBytes("UTF-8").length > iv.length ? iv.length
                : ivLenSrc);

        // copy over just what I need from my input key and iv
        System.arraycopy(password.getBytes("UTF-8"), 0, key, 0, keyLen);
        System.arraycopy(initVector.getBytes("UTF-8"), 0, iv, 0, ivLen);

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        if (cipherMode.equals(AesCipher.CipherMode.ENCRYPT)) {

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] results = cipher.doFinal(data.getBytes("UTF-8"));
            newData = Base64.encodeToString(results, Base64.DEFAULT);

        }
        if (cipherMode.equals(AesCipher.CipherMode.DECRYPT)) {

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            byte[] base64Bytes = Base64.decode(data.getBytes(),
                    Base64.DEFAULT);
            // doFinal throws BadPaddingException in most cases when the key or IV differs from the
            // pair used to encrypt.
            byte[] plainBytes = cipher.doFinal(base64Bytes);

            newData = new String(plainBytes);

        }
        return newData;

    }

    /**
     * Hex-encodes the SHA-256 digest of the UTF-8 data, two characters per byte for 64 in all, and
     * returns the first length characters, or all 64 when length is larger. With length 32 the
     * result is 32 ASCII hex characters, which are exactly 32 UTF-8 bytes: an AES-256 key. A
     * negative length throws StringIndexOutOfBoundsException.
     */
    public static String sha256Hex(String data, int length)
            throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(data.getBytes("UTF-8"));
        byte[] digest = md.digest();
        StringBuffer hexString = new StringBuffer();
        for (byte aMByteDigest : digest) {
            hexString.append(String.format("%02x", aMByteDigest));
        }

        if (length > hexString.toString().length()) {
            return hexString.toString();
        } else {
            return hexString.toString().substring(0, length);
        }
    }

    /**
     * To get the data back, pass the same password and initVector to decrypt.
     */
    public String encrypt(String data, String password, String initVector)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException {

        // get sha256 of key for AES-256
        String shaKey = sha256Hex(password, 32);

        String encrypted = crypt(data, shaKey, CipherMode.ENCRYPT, initVector);

        // Base64.DEFAULT inserts line breaks, so removing them leaves the ciphertext on one
        // unbroken line.
        return encrypted.replace("\n", "");

    }

    public String decrypt(String encryptedData, String password,
                          String initVector) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException {

        // get sha256 of key for AES-256
        String shaKey = sha256Hex(password, 32);

        // The key is derived exactly as in encrypt, so a matching password gives the same 32-byte
        // key.
        String decrypted = crypt(encryptedData, shaKey, CipherMode.DECRYPT,
                initVector);

        return decrypted;
    }
}
