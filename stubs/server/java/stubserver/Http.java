// Stand-in server for the app's backend, photo host, cloud uploader and WeChat token endpoint: one parsed request (host, path, form and multipart fields).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Http {

	/** A multipart part that carried a file name. */
	static final class Part {
		String filename;
		String contentType;
		byte[] data;
	}

	final String method;
	final String host;
	final String path;
	/** Query, urlencoded-form and multipart text fields, by name. */
	final Map<String, String> params = new HashMap<>();
	/** Multipart file parts, by field name. */
	final Map<String, Part> files = new HashMap<>();

	Http(HttpExchange ex) throws IOException {
		method = ex.getRequestMethod();
		URI uri = ex.getRequestURI();
		String h = uri.getHost();
		if (h == null) {
			h = ex.getRequestHeaders().getFirst("Host");
			if (h == null) {
				h = "";
			}
			int colon = h.indexOf(':');
			if (colon >= 0) {
				h = h.substring(0, colon);
			}
		}
		host = h.toLowerCase(Locale.ROOT);
		path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
		parseForm(uri.getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null) {
			return;
		}
		String lower = type.toLowerCase(Locale.ROOT);
		if (lower.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.UTF_8));
		} else if (lower.startsWith("multipart/form-data")) {
			String boundary = attribute(type, "boundary");
			if (boundary != null) {
				parseMultipart(body, boundary);
			}
		}
	}

	/** The field's value, "" when absent. */
	String get(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	private void parseForm(String text) throws UnsupportedEncodingException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			pos += delimiter.length;
			if (pos + 2 > body.length || (body[pos] == '-' && body[pos + 1] == '-')) {
				return;
			}
			pos += 2;
			int headersEnd = indexOf(body, headerEnd, pos);
			if (headersEnd < 0) {
				return;
			}
			String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
			int dataStart = headersEnd + headerEnd.length;
			int dataEnd = indexOf(body, nextDelimiter, dataStart);
			if (dataEnd < 0) {
				return;
			}
			String name = null;
			String filename = null;
			String contentType = null;
			for (String line : headers.split("\r\n")) {
				String lower = line.toLowerCase(Locale.ROOT);
				if (lower.startsWith("content-disposition:")) {
					name = attribute(line, "name");
					filename = attribute(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					contentType = line.substring("content-type:".length()).trim();
				}
			}
			if (name != null) {
				if (filename == null) {
					params.put(name, new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
				} else {
					Part part = new Part();
					part.filename = filename;
					part.contentType = contentType;
					part.data = Arrays.copyOfRange(body, dataStart, dataEnd);
					files.put(name, part);
				}
			}
			pos = dataEnd + 2;
		}
	}

	/** The value of {@code key=value} or {@code key="value"} among the ';'-separated attributes of a header. */
	private static String attribute(String header, String key) {
		for (String piece : header.split(";")) {
			String p = piece.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
				String v = p.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Sends the whole answer; a HEAD request gets the headers only. */
	static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
		}
		ex.close();
	}
}
