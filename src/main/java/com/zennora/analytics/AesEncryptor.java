/*
 * Encrypts text with AES/CBC without cipher padding, spaces the text out to whole blocks itself,
 * and returns the ciphertext as hex.
 */
package com.zennora.analytics;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {

	private static String padToBlockSize(String text) {
		int remainder = text.getBytes().length % 16;
		// Adds spaces until the byte count is a multiple of 16: "hello" (5 bytes) gets 11 more,
		// while a text of exactly 16 bytes gets 16 more.
		for (int added = 0;; added++) {
			if (added >= 16 - remainder)
				return text;
			text = text + " ";
		}
	}

	public static String encrypt(String plainText, String key, String iv) {
		// Null or empty input gives ""; with no key or IV, or when the cipher throws, the input
		// comes back unchanged.
		if (plainText == null || plainText.length() == 0)
			plainText = "";
		else if (key != null && key.length() != 0
				&& iv != null && iv.length() != 0) {
			IvParameterSpec ivSpec = new IvParameterSpec(
					iv.getBytes());
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(),
					"AES");
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
				plainText = HexEncoder.encode(cipher.doFinal(padToBlockSize(plainText).getBytes()));
			} catch (Exception e) {
				AgentLogger.log(e);
			}
		}
		
		return plainText;
	}
}
