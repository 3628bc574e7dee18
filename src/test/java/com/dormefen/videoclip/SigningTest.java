/*
 * Checks the phone and password validators against boundary inputs, then checks request signing by
 * building a real post through HttpClient's private builder, reading its form back and recomputing
 * the token independently. postRequest reaches the builder by reflection, formOf flattens the
 * FormBody into a map, and expectedToken with md5 rebuilds the signature from that map. logIn must
 * run first so the common fields carry that session's uid and uhex.
 */
package com.dormefen.videoclip;

import com.dormefen.videoclip.entity.UserInfo;
import com.dormefen.videoclip.net.HttpClient;
import com.dormefen.videoclip.util.RegexValidator;

import org.junit.Test;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the account jobs rest on: the phone and password checks of util.RegexValidator, and the
 * `token` that net/HttpClient signs every api form with (SERVER-API.md §1.2).
 */
public class SigningTest extends AppTestBase {

	@Test
	public void phoneNumberIs11DigitsFrom13To19() {
		assertTrue(RegexValidator.isPhoneNumber("13800000001"));
		assertTrue(RegexValidator.isPhoneNumber("19987654321"));
		// A second digit of 2 is below the allowed 3–9 range, so a correct length alone must not
		// pass.
		assertFalse(RegexValidator.isPhoneNumber("12800000001"));
		assertFalse(RegexValidator.isPhoneNumber("23800000001"));
		// Ten digits and twelve digits bracket the exact length of 11 from both sides.
		assertFalse(RegexValidator.isPhoneNumber("1380000000"));
		assertFalse(RegexValidator.isPhoneNumber("138000000012"));
		assertFalse(RegexValidator.isPhoneNumber("+8613800000001"));
		assertFalse(RegexValidator.isPhoneNumber("138 0000 0001"));
		// The last character is an Arabic-Indic digit, so the check must count only ASCII 0–9 and
		// not every Unicode digit.
		assertFalse(RegexValidator.isPhoneNumber("1380000000\u0661"));
		assertFalse(RegexValidator.isPhoneNumber(""));
		// Null must give false instead of throwing, since callers pass raw field text.
		assertFalse(RegexValidator.isPhoneNumber(null));
	}

	@Test
	public void passwordIs6To16AsciiLettersOrDigits() {
		assertTrue(RegexValidator.isAlphanumericCode("abc123"));
		// Exactly 16 characters, so the upper bound is inclusive; 51 and 52 are 5 and 17, one past
		// each end.
		assertTrue(RegexValidator.isAlphanumericCode("Zz0123456789abcd"));
		assertTrue(RegexValidator.isAlphanumericCode("654321"));
		assertFalse(RegexValidator.isAlphanumericCode("abc12"));
		assertFalse(RegexValidator.isAlphanumericCode("Zz0123456789abcde"));
		assertFalse(RegexValidator.isAlphanumericCode("abc_123"));
		assertFalse(RegexValidator.isAlphanumericCode("abc 123"));
		assertFalse(RegexValidator.isAlphanumericCode("密码abc123"));
		// A trailing newline must fail, so the whole string is matched and not a prefix that ends
		// at a line break.
		assertFalse(RegexValidator.isAlphanumericCode("abc123\n"));
		assertFalse(RegexValidator.isAlphanumericCode(""));
		assertFalse(RegexValidator.isAlphanumericCode(null));
	}

	/**
	 * The form HttpClient posts: the caller's fields with the common ones written over them (the signing key is
	 * not one of them), and a token over all of them, recomputed here as §1.2 defines it (raw values, keys in
	 * String order, MD5 as lowercase hex).
	 */
	@Test
	public void tokenSignsEveryFieldSent() throws Exception {
		UserInfo me = logIn("13800000002", "abc123");
		Map<String, String> own = new HashMap<>();
		own.put("vid", "3");
		// The value holds &, = and % and non-ASCII text; the token is taken over raw values, so
		// any encoding before hashing would change it.
		own.put("content", "好看 & 50%=一半");
		// Capital Z sorts before every lowercase key in String order, so this key must come first
		// in the signed string.
		own.put("Zone", "upper case sorts first");
		// The caller's uid 10001 is overwritten by the logged-in user's uid, which the assertion
		// below expects to be 10002.
		own.put("uid", "10001");
		// Taken before the request so the sent timestamp can be bounded on both sides.
		long before = System.currentTimeMillis();
		Map<String, String> sent = formOf(postRequest("http://www.videoclip.example/app/video/docomment", own));

		assertEquals("10002", sent.get("uid"));
		assertEquals(me.getUhex(), sent.get("uhex"));
		assertEquals("json", sent.get("format"));
		assertFalse(sent.containsKey("sign"));
		assertEquals("好看 & 50%=一半", sent.get("content"));
		long timestamp = Long.parseLong(sent.get("timestamp"));
		assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
		String token = sent.remove("token");
		// 3 own keys that survive (vid, content, Zone) plus the 5 common fields make 8; the
		// caller's uid is replaced, not added.
		assertEquals(8, sent.size());
		assertEquals(expectedToken(sent), token);

		// A request without fields of its own (logout) is signed over the common ones alone.
		Map<String, String> bare = formOf(postRequest("http://www.videoclip.example/app/user/logout", null));
		token = bare.remove("token");
		// A fresh request carries none of the previous request's own fields.
		assertNull(bare.get("vid"));
		// Only the 5 common fields remain once the token is taken out.
		assertEquals(5, bare.size());
		assertEquals(expectedToken(bare), token);
	}

	/** The request HttpClient.post(true, …) enqueues for these fields. */
	private static Request postRequest(String url, Map<String, String> params) throws Exception {
		// buildPostRequest is private, so it is looked up by exact parameter types and opened with
		// setAccessible.
		Method build = HttpClient.class.getDeclaredMethod("buildPostRequest", String.class, Map.class);
		build.setAccessible(true);
		// Runs on the HttpClient singleton; an exception inside the builder arrives wrapped in
		// InvocationTargetException.
		return (Request) build.invoke(HttpClient.getInstance(), url, params);
	}

	private static Map<String, String> formOf(Request request) {
		// Even a post with null params yields a FormBody, as the logout case relies on.
		FormBody form = (FormBody) request.body();
		Map<String, String> fields = new HashMap<>();
		for (int i = 0; i < form.size(); i++) {
			fields.put(form.name(i), form.value(i));
		}
		return fields;
	}

	/** H(H(S) + "&" + H("abc&" + timestamp)), S = key=value of every field but token, joined by & in key order. */
	private static String expectedToken(Map<String, String> fields) throws Exception {
		StringBuilder s = new StringBuilder();
		// TreeMap orders keys by String.compareTo (UTF-16 code units), for example Zone, content,
		// format, timestamp, uhex, uid, vid.
		for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
			// The & goes between pairs only, so {a=1, b=2} gives "a=1&b=2" with no leading or
			// trailing separator.
			if (s.length() > 0) {
				s.append('&');
			}
			s.append(field.getKey()).append('=').append(field.getValue());
		}
		return md5(md5(s.toString()) + "&" + md5("abc&" + fields.get("timestamp")));
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			// Formatter turns a negative byte into its unsigned value, so (byte) -1 gives "ff" and
			// every digest becomes 32 lowercase hex characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
