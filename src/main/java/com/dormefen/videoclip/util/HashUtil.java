/*
 * Turns text into a lowercase hex MD5 digest.
 */
package com.dormefen.videoclip.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * MD5 of the UTF-8 bytes of text, as 32 lowercase hex characters. The server computes the
	 * request token with the same function.
	 */
	public static String hash(String text) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] bytes = digest.digest(text.getBytes(Charset.forName("UTF-8")));
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask is needed because the shift keeps the sign. For byte 0xAF (-81), the shift
			// gives -6 and the mask gives 10, so the high digit is 'a'; the low nibble 15 gives
			// 'f'.
			hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
			hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
		}
		return new String(hex);
	}
}
