package com.google.gson.b.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;

/**
 * Adapts a tree-style serializer and deserializer as a streaming type adapter.
 * Since either of them may be absent, this class looks up a delegate type
 * adapter on demand.
 */
public final class p<T> extends TypeAdapter<T> {
	private final com.google.gson.JsonSerializer<T> a;
	private final com.google.gson.JsonDeserializer<T> b;
	final com.google.gson.Gson c;
	private final com.google.gson.reflect.TypeToken<T> d;
	private final TypeAdapterFactory e;
	private final q f = new q(this);
	private TypeAdapter<T> g;

	public p(com.google.gson.JsonSerializer<T> serializer, com.google.gson.JsonDeserializer<T> deserializer, com.google.gson.Gson gson,
			com.google.gson.reflect.TypeToken<T> typeToken, TypeAdapterFactory skipPast) {
		this.a = serializer;
		this.b = deserializer;
		this.c = gson;
		this.d = typeToken;
		this.e = skipPast;
	}

	@Override
	public void write(JsonWriter writer, T value) throws IOException {
		// With no serializer, writing goes straight to the delegate adapter.
		if (a == null) {
			b().write(writer, value);
		} else if (value == null) {
			writer.nullValue();
		} else {
			com.google.gson.JsonElement tree = a.serialize(value, d.getType(), f);
			com.google.gson.internal.Streams.write(tree, writer);
		}
	}

	@Override
	public T read(JsonReader reader) throws IOException {
		// With no deserializer, reading goes straight to the delegate adapter.
		if (b == null) {
			return b().read(reader);
		}

		com.google.gson.JsonElement value = com.google.gson.internal.Streams.parse(reader);
		return value.isJsonNull() ? null : b.deserialize(value, d.getType(), f);
	}

	/**
	 * The delegate is looked up on first use and cached in g. This is not synchronized, so racing
	 * first calls may each look it up, and the last one stored wins.
	 */
	private TypeAdapter<T> b() {
		TypeAdapter<T> delegate = g;
		if (delegate == null) {
			delegate = c.getDelegateAdapter(e, d);
			g = delegate;
		}
		return delegate;
	}
}
