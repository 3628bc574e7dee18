/*
 * Checks input against two fixed patterns; matches() requires the whole text to fit, so leading or
 * trailing spaces fail.
 */
package com.dormefen.videoclip.util;

import java.util.regex.Pattern;

public class RegexValidator {

	/**
	 * A mainland-China mobile number: 11 digits starting with 13 to 19.
	 */
	private static final Pattern PHONE_NUMBER = Pattern.compile("1[3-9]\\d{9}");

	/**
	 * 6 to 16 ASCII letters or digits.
	 */
	private static final Pattern ALPHANUMERIC_CODE = Pattern.compile("[A-Za-z0-9]{6,16}");

	/**
	 * Null gives false; e.g. "13912345678" passes, while "12912345678" fails on its second digit.
	 */
	public static boolean isPhoneNumber(String text) {
		return text != null && PHONE_NUMBER.matcher(text).matches();
	}

	/**
	 * False for null or empty text.
	 */
	public static boolean isAlphanumericCode(String text) {
		return text != null && ALPHANUMERIC_CODE.matcher(text).matches();
	}
}
