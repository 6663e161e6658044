/*
 * Hashes text, taken as UTF-8, with MD5 and returns hex, or "" if the algorithm or charset is
 * missing; null input throws NullPointerException.
 */
package com.zennora.analytics;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
	public static String md5(String data) {
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data.getBytes("UTF-8"));
			return HexEncoder.encode(md.digest());
		} catch (NoSuchAlgorithmException e) {
			AgentLogger.log(e);
		} catch (UnsupportedEncodingException e) {
			AgentLogger.log(e);
	    } 
		return "";
	}
}
