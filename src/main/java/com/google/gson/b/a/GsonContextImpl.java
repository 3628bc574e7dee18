/*
 * Lets a tree serializer or deserializer convert nested values by calling back into the Gson that
 * owns its TreeTypeAdapter. Each call reads that adapter's gson field, so the context always uses
 * the same Gson as the adapter.
 */
package com.google.gson.b.a;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

final class GsonContextImpl implements JsonSerializationContext, JsonDeserializationContext {
	private final TreeTypeAdapter<?> adapter;

	GsonContextImpl(TreeTypeAdapter<?> adapter) {
		this.adapter = adapter;
	}

	@Override
	public JsonElement serialize(Object src) {
		// With no type given, Gson serializes by the runtime class of src.
		return adapter.gson.toJsonTree(src);
	}

	@Override
	public JsonElement serialize(Object src, Type typeOfSrc) {
		return adapter.gson.toJsonTree(src, typeOfSrc);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <R> R deserialize(JsonElement json, Type typeOfT) throws JsonParseException {
		// The cast to R is unchecked, so a caller gets a ClassCastException only where it uses the
		// result as the wrong type.
		return (R) adapter.gson.fromJson(json, typeOfT);
	}
}
