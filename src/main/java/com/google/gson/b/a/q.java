package com.google.gson.b.a;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

final class q implements JsonSerializationContext, JsonDeserializationContext {
	private final p<?> a;

	q(p<?> adapter) {
		this.a = adapter;
	}

	@Override
	public JsonElement serialize(Object src) {
		return a.c.toJsonTree(src);
	}

	@Override
	public JsonElement serialize(Object src, Type typeOfSrc) {
		return a.c.toJsonTree(src, typeOfSrc);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <R> R deserialize(JsonElement json, Type typeOfT) throws JsonParseException {
		return (R) a.c.fromJson(json, typeOfT);
	}
}
