package com.google.gson.b.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.u;
import com.google.gson.v;

import java.io.IOException;

/**
 * Adapts a tree-style serializer and deserializer as a streaming type adapter.
 * Since either of them may be absent, this class looks up a delegate type
 * adapter on demand.
 */
public final class p<T> extends u<T> {
	private final com.google.gson.r<T> a;
	private final com.google.gson.j<T> b;
	private final com.google.gson.e c;
	private final com.google.gson.c.a_2<T> d;
	private final v e;
	private final q f = new q(this);
	private u<T> g;

	public p(com.google.gson.r<T> serializer, com.google.gson.j<T> deserializer, com.google.gson.e gson,
			com.google.gson.c.a_2<T> typeToken, v skipPast) {
		this.a = serializer;
		this.b = deserializer;
		this.c = gson;
		this.d = typeToken;
		this.e = skipPast;
	}

	@Override
	public void a(JsonWriter writer, T value) throws IOException {
		// With no serializer, writing goes straight to the delegate adapter.
		if (a == null) {
			b().a(writer, value);
		} else if (value == null) {
			writer.nullValue();
		} else {
			com.google.gson.k tree = a.a(value, d.b(), f);
			com.google.gson.b.q.a(tree, writer);
		}
	}

	@Override
	public T b(JsonReader reader) throws IOException {
		// With no deserializer, reading goes straight to the delegate adapter.
		if (b == null) {
			return b().b(reader);
		}

		com.google.gson.k value = com.google.gson.b.q.a(reader);
		return value.j() ? null : b.a(value, d.b(), f);
	}

	/**
	 * The delegate is looked up on first use and cached in g. This is not synchronized, so racing
	 * first calls may each look it up, and the last one stored wins.
	 */
	private u<T> b() {
		u<T> delegate = g;
		if (delegate == null) {
			delegate = c.a(e, d);
			g = delegate;
		}
		return delegate;
	}
}
