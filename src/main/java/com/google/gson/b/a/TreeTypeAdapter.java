/*
 * Bridges user-supplied tree serializers and deserializers into Gson's streaming adapter API. Each
 * direction uses its tree callback when one was given. When a callback is missing, that direction
 * falls back to the adapter Gson would otherwise choose, found through delegate(). Tree callbacks
 * receive a GsonContextImpl that is bound to this adapter's gson, so nested values go through the
 * same Gson.
 */
package com.google.gson.b.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

/**
 * Adapts a tree-style serializer and deserializer as a streaming type adapter.
 * Since either of them may be absent, this class looks up a delegate type
 * adapter on demand.
 */
public final class TreeTypeAdapter<T> extends TypeAdapter<T> {
	private final JsonSerializer<T> serializer;
	private final JsonDeserializer<T> deserializer;
	/**
	 * Package-private so that GsonContextImpl can reach this Gson.
	 */
	final Gson gson;
	private final TypeToken<T> typeToken;
	/**
	 * Passed to getDelegateAdapter so the lookup skips the factory that created this adapter and
	 * does not return this adapter again.
	 */
	private final TypeAdapterFactory skipPast;
	/**
	 * Built in a field initializer from this, so it exists before the constructor body runs.
	 */
	private final GsonContextImpl context = new GsonContextImpl(this);
	private TypeAdapter<T> delegate;

	public TreeTypeAdapter(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer, Gson gson,
			TypeToken<T> typeToken, TypeAdapterFactory skipPast) {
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
			// A null value is written directly as JSON null and never reaches the serializer.
			writer.nullValue();
		} else {
			// The type from the token is passed along, so the serializer sees the declared type
			// rather than the value's class.
			JsonElement tree = serializer.serialize(value, typeToken.getType(), context);
			Streams.write(tree, writer);
		}
	}

	@Override
	public T read(JsonReader reader) throws IOException {
		// With no deserializer, reading goes straight to the delegate adapter.
		if (deserializer == null) {
			return delegate().read(reader);
		}

		// The whole next JSON value is read into a tree before the deserializer sees it.
		JsonElement value = Streams.parse(reader);
		// A JSON null returns null without calling the deserializer.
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
