/*
 * Wraps a SharedPreferences file so that values, and optionally their keys, are stored as AES/CBC
 * encrypted Base64 text. The constructor builds three ciphers, and initCiphers gives them one key,
 * the SHA-256 digest of the secret, and one IV taken from the native library. That library must
 * therefore load before any instance is made. putValue and getValue both pass the key through
 * encodeKey, then encrypt or decrypt the value. Crypto and encoding failures surface as the
 * unchecked CryptoException.
 */
package com.lorrafen.apps.agaveshared.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePreferences {

	private static String TAG = "SecurePreferences";
	private final SharedPreferences preferences;
	private final Cipher encryptCipher;
	private final Cipher decryptCipher;
	private final Cipher keyCipher;
	private final boolean encryptKeys;
	private static SecurePreferences instance;

	/**
	 * Unchecked wrapper, so callers need not handle the checked security and encoding exceptions.
	 */
	public static class CryptoException extends RuntimeException {
		public CryptoException(Throwable throwable) {
			super(throwable);
		}
	}

	static {
		// Runs once, when the class is first loaded, and supplies the native getIvKey.
		System.loadLibrary("agave-jni");
	};

	/**
	 * The preferences file is opened only after all three ciphers have initialised; any setup or
	 * UTF-8 failure is rethrown as CryptoException.
	 */
	public SecurePreferences(Context context, String sharedPrefsFile, String secret, boolean encryptKeys)
	{
		try {
			encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			keyCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			initCiphers(secret);
			preferences = context.getSharedPreferences(sharedPrefsFile,
					Context.MODE_PRIVATE);
			this.encryptKeys = encryptKeys;
		}
		catch (GeneralSecurityException e) {
			throw new CryptoException(e);
		}
		catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}
	}

	protected void initCiphers(String secureKey)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException
	{
		IvParameterSpec ivSpec = createIvSpec();
		SecretKeySpec secretKey = createKeySpec(secureKey);

		encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
		// Keys must encrypt the same way every run so stored entries can be found again
		keyCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
	}

	protected IvParameterSpec createIvSpec()
	{
		// The IV is one cipher block long, 16 bytes for AES. Only that many bytes of the native
		// string are copied, so the string must encode to at least that length or arraycopy
		// throws.
		byte[] iv = new byte[encryptCipher.getBlockSize()];
		System.arraycopy(getIvKey().getBytes(), 0, iv, 0, encryptCipher.getBlockSize());
		return new IvParameterSpec(iv);
	}

	// IV material supplied by the native library
	public static native String getIvKey();

	protected SecretKeySpec createKeySpec(String encryptKey) throws UnsupportedEncodingException,
			NoSuchAlgorithmException
	{
		// SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the secret.
		byte[] keyBytes = sha256(encryptKey);
		return new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");
	}

	protected byte[] sha256(String password) throws UnsupportedEncodingException,
			NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.reset();
		byte[] utfbytes = password.getBytes("UTF-8");
		byte[] digest = md.digest(utfbytes);
		return digest;
	}

	public void putValue(String key, String value)
	{
		// A null value deletes the entry rather than storing anything.
		if (value == null) {
			preferences.edit().remove(encodeKey(key)).apply();
		}
		else {
			putEncryptedValue(encodeKey(key), value);
		}
	}

	public String getValue(String key, String defaultvalue)
	{
		// The lookup works only because encodeKey gives the same stored name here as it did in
		// putValue.
		if(preferences.contains(encodeKey(key))) {
			final String encryptedValue = preferences.getString(encodeKey(key), defaultvalue);
			try {
				return decryptString(encryptedValue);
			}
			catch (CryptoException e) {
				// A value that fails to decrypt falls back to defaultvalue after the stack trace
				// is printed.
				e.printStackTrace();
			}
		}
		return defaultvalue;
	}

	private String encodeKey(String key)
	{
		// When encryptKeys is set, key names are stored as encrypted Base64; otherwise they are
		// stored as given.
		if (encryptKeys) {
			return encryptString(key, keyCipher);
		}
		else {
			return key;
		}
	}

	private void putEncryptedValue(String key, String value)
	{
		final String encryptedValue = encryptString(value, encryptCipher);
		preferences.edit().putString(key, encryptedValue).apply();
	}

	protected String encryptString(String string, Cipher cipher)
	{
		byte[] encryptedBytes;
		try {
			encryptedBytes = runCipher(cipher, string.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}
		// NO_WRAP keeps the output on one line without newlines, which matches the flag used in
		// decryptString.
		return Base64.encodeToString(encryptedBytes,  Base64.NO_WRAP);
	}

	protected String decryptString(String string)
	{
		byte[] bytes = Base64.decode(string, Base64.NO_WRAP);
		byte[] decrypted = runCipher(decryptCipher, bytes);
		try {
			return new String(decrypted, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}
	}

	private static byte[] runCipher(Cipher cipher, byte[] bytes)
	{
		try {
			// doFinal returns the cipher to its initialised state, so each shared cipher can be
			// reused on the next call with the same key and IV.
			return cipher.doFinal(bytes);
		}
		catch (Exception e) {
			// Any failure, such as bad padding from a wrong key or corrupt data, becomes a
			// CryptoException.
			throw new CryptoException(e);
		}
	}

}
