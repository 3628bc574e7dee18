package com.google.gson.b.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.u;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class r<T> extends u<T> {
	private final com.google.gson.e a;
	private final u<T> b;
	private final Type c;

	r(com.google.gson.e context, u<T> typeAdapter, Type declaredType) {
		this.a = context;
		this.b = typeAdapter;
		this.c = declaredType;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void a(JsonWriter out, T value) throws IOException {
		u chosen = b;

		Type runtimeType = a(c, value);
		if (runtimeType != c) {
			u runtimeTypeAdapter = a.a(com.google.gson.c.a_2.a(runtimeType));
			// prefer a non-reflective declared adapter over a reflective runtime one
			if (runtimeTypeAdapter instanceof l && !(b instanceof l)) {
				chosen = b;
			} else {
				chosen = runtimeTypeAdapter;
			}
		}

		chosen.a(out, value);
	}

	@Override
	public T b(JsonReader in) throws IOException {
		return b.b(in);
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
