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
public final class TreeTypeAdapter<T> extends TypeAdapter<T> {
	private final com.google.gson.JsonSerializer<T> serializer;
	private final com.google.gson.JsonDeserializer<T> deserializer;
	final com.google.gson.Gson gson;
	private final com.google.gson.reflect.TypeToken<T> typeToken;
	private final TypeAdapterFactory skipPast;
	private final GsonContextImpl context = new GsonContextImpl(this);
	private TypeAdapter<T> delegate;

	public TreeTypeAdapter(com.google.gson.JsonSerializer<T> serializer, com.google.gson.JsonDeserializer<T> deserializer, com.google.gson.Gson gson,
			com.google.gson.reflect.TypeToken<T> typeToken, TypeAdapterFactory skipPast) {
		this.serializer = serializer;
		this.deserializer = deserializer;
		this.gson = gson;
		this.typeToken = typeToken;
		this.skipPast = skipPast;
	}

	@Override
	public void write(JsonWriter writer, T value) throws IOException {
		// With no serializer, writing goes straight to the delegate adapter.
		if (serializer == null) {
			delegate().write(writer, value);
		} else if (value == null) {
			writer.nullValue();
		} else {
			com.google.gson.JsonElement tree = serializer.serialize(value, typeToken.getType(), context);
			com.google.gson.internal.Streams.write(tree, writer);
		}
	}

	@Override
	public T read(JsonReader reader) throws IOException {
		// With no deserializer, reading goes straight to the delegate adapter.
		if (deserializer == null) {
			return delegate().read(reader);
		}

		com.google.gson.JsonElement value = com.google.gson.internal.Streams.parse(reader);
		return value.isJsonNull() ? null : deserializer.deserialize(value, typeToken.getType(), context);
	}

	/**
	 * The delegate is looked up on first use and cached in the delegate field. This is not
	 * synchronized, so racing first calls may each look it up, and the last one stored wins.
	 */
	private TypeAdapter<T> delegate() {
		TypeAdapter<T> delegate = this.delegate;
		if (delegate == null) {
			delegate = gson.getDelegateAdapter(skipPast, typeToken);
			this.delegate = delegate;
		}
		return delegate;
	}
}
