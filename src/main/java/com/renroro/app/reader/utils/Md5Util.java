/*
 * Gives the hex MD5 that CommonUtil.signUrl appends to request queries.
 */
package com.renroro.app.reader.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	/** @return the MD5 of str's UTF-8 bytes, 32 lower-case hex digits */
	public static String getMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			// %032x pads with leading zeros, so a digest that starts with a zero byte still gives
			// 32 digits; the 1 makes the number positive.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// MD5 is required on every Java platform, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
