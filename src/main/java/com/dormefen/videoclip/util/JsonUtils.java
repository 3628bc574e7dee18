package com.dormefen.videoclip.util;

import com.google.gson.Gson;

/**
 * One shared Gson instance turns JSON text into objects of a given class.
 */
public class JsonUtils {

	/**
	 * Gson holds no per-call state, so this single static instance serves all callers.
	 */
	private static final Gson gson = new Gson();

	/**
	 * Parses json into a new object of the given class (JSON keys match field names). Throws
	 * com.google.gson.JsonSyntaxException when the text does not fit the class.
	 */
	public static <T> T fromJson(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}
}
