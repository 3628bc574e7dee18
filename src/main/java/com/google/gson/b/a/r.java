package com.google.gson.b.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory.Adapter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class r<T> extends TypeAdapter<T> {
	private final com.google.gson.Gson a;
	private final TypeAdapter<T> b;
	private final Type c;

	r(com.google.gson.Gson context, TypeAdapter<T> typeAdapter, Type declaredType) {
		this.a = context;
		this.b = typeAdapter;
		this.c = declaredType;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void write(JsonWriter out, T value) throws IOException {
		TypeAdapter chosen = b;

		Type runtimeType = a(c, value);
		if (runtimeType != c) {
			TypeAdapter runtimeTypeAdapter = a.getAdapter(com.google.gson.reflect.TypeToken.get(runtimeType));
			// prefer a non-reflective declared adapter over a reflective runtime one
			if (runtimeTypeAdapter instanceof Adapter && !(b instanceof Adapter)) {
				chosen = b;
			} else {
				chosen = runtimeTypeAdapter;
			}
		}

		chosen.write(out, value);
	}

	@Override
	public T read(JsonReader in) throws IOException {
		return b.read(in);
	}

	private Type a(Type declared, Object value) {
		if (value == null)
			return declared;
		if (declared == Object.class || declared instanceof TypeVariable<?> || declared instanceof Class<?>) {
			return value.getClass();
		}
		return declared;
	}
}
