package com.zennora.analytics;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {

	private static String padToBlockSize(String paramString) {
		int i = paramString.getBytes().length % 16;
		for (int j = 0;; j++) {
			if (j >= 16 - i)
				return paramString;
			paramString = paramString + " ";
		}
	}

	public static String encrypt(String plainText, String key, String iv) {
		if (plainText == null || plainText.length() == 0)
			plainText = "";
		else if (key != null && key.length() != 0
				&& iv != null && iv.length() != 0) {
			IvParameterSpec localIvParameterSpec = new IvParameterSpec(
					iv.getBytes());
			SecretKeySpec localSecretKeySpec1 = new SecretKeySpec(key.getBytes(),
					"AES");
			try {
				Cipher localCipher = Cipher.getInstance("AES/CBC/NoPadding");
				localCipher.init(1, localSecretKeySpec1, localIvParameterSpec);
				plainText = HexEncoder.encode(localCipher.doFinal(padToBlockSize(plainText).getBytes()));
			} catch (Exception e) {
				AgentLogger.log(e);
			}
		}
		
		return plainText;
	}
}
