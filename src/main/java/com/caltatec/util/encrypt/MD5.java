package com.caltatec.util.encrypt;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lowercase hex characters of the UTF-8 bytes.
 */
public class MD5 {

	/** Digest used as a cache file name (ZipDownSyncTask names cached pages by their URL). */
	public static String getMD5Str(String str) {
		return toHex(digest(str));
	}

	/** Digest sent to the server as a request signature (photo grading "key"). */
	public static String getMD5(String str) {
		return toHex(digest(str));
	}

	private static byte[] digest(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return md.digest(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
