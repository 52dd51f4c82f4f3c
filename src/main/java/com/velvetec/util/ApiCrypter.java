/*
 * Encrypts UTF-8 text and decrypts byte arrays with AES/CBC/PKCS5Padding under the key and IV held
 * in the class. Instances keep no state between calls.
 */
package com.velvetec.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the engine protocol: AES-128 in CBC mode with PKCS5 padding. The SDK and the
 * engine share the key and the initial vector.
 */
public class ApiCrypter {

	private static final byte[] KEY = "vt-engine-k3y-16".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] IV = "vt-engine-iv-016".getBytes(StandardCharsets.US_ASCII);

	/**
	 * A Cipher is built on every call, so concurrent encrypt and decrypt calls never share cipher
	 * state.
	 */
	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher;
	}

	public byte[] encrypt(String plain) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] decrypt(byte[] encrypted) throws Exception {
		// Throws if the input is not a whole number of 16-byte blocks or its padding does not
		// check out.
		return cipher(Cipher.DECRYPT_MODE).doFinal(encrypted);
	}
}
