/*
 * Signs a map by joining its values in sorted key order, appending the secret and taking the MD5
 * of the result; the keys themselves are not hashed.
 */
package com.zennora.analytics;

import java.util.Arrays;
import java.util.Map;

public class Signer extends HashUtil {
	public static String sign(Map<String, String> paramsMap, String secret) {
		Object[] keys = paramsMap.keySet().toArray();
		Arrays.sort(keys);
		StringBuffer hashData = new StringBuffer();
		for (Object key : keys) {
			hashData.append(paramsMap.get(key));
		}
		hashData.append(secret);
		return md5(hashData.toString());
	}
}
