package com.zalrivio.android.client.Network;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CBC mode for short texts. The 256-bit key is the SHA-256 of the key string, so the
 * same string always gives the same key. encrypt returns Base64 of a random 16-byte IV followed by
 * the cipher text, and decrypt takes that form back.
 */
public class AES256Crypto {
	
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	
	private SecretKeySpec key;
	
	public AES256Crypto(String key) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		this.key = new SecretKeySpec(md.digest(key.getBytes("UTF-8")), "AES");
	}
	
	public String encrypt(String plain) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
		
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}
	
	public String decrypt(String encrypted) throws Exception {
		byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
		
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}
}
