/*
 * Wraps a field's declared-type adapter so that writing can switch to the value's runtime class
 * when the declared type allows it. The wrapper works out the runtime type, asks Gson for that
 * type's adapter, and keeps the declared adapter only when the runtime one is reflective and the
 * declared one is not. Reading always uses the declared adapter.
 */
package com.google.gson.b.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory.Adapter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class TypeAdapterRuntimeTypeWrapper<T> extends TypeAdapter<T> {
	private final Gson context;
	private final TypeAdapter<T> delegate;
	private final Type declaredType;

	TypeAdapterRuntimeTypeWrapper(Gson context, TypeAdapter<T> typeAdapter, Type declaredType) {
		this.context = context;
		this.delegate = typeAdapter;
		this.declaredType = declaredType;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void write(JsonWriter out, T value) throws IOException {
		TypeAdapter chosen = delegate;

		Type runtimeType = getRuntimeTypeIfMoreSpecific(declaredType, value);
		// This is an identity comparison. When the declared type is a Class and the value's class
		// is that same class, no second adapter is looked up.
		if (runtimeType != declaredType) {
			// For example, a value declared as Object that holds an Integer is written with Gson's
			// Integer adapter.
			TypeAdapter runtimeTypeAdapter = context.getAdapter(TypeToken.get(runtimeType));
			// prefer a non-reflective declared adapter over a reflective runtime one
			if (runtimeTypeAdapter instanceof Adapter && !(delegate instanceof Adapter)) {
				chosen = delegate;
			} else {
				chosen = runtimeTypeAdapter;
			}
		}

		chosen.write(out, value);
	}

	@Override
	public T read(JsonReader in) throws IOException {
		// Before reading, there is no value whose runtime class could be used, so only the
		// declared adapter applies.
		return delegate.read(in);
	}

	/**
	 * Null values, and declared types that are neither Object, a type variable nor a Class, keep
	 * the declared type. A parameterized type such as List<String> is one of these.
	 */
	private Type getRuntimeTypeIfMoreSpecific(Type declared, Object value) {
		if (value == null)
			return declared;
		if (declared == Object.class || declared instanceof TypeVariable<?> || declared instanceof Class<?>) {
			return value.getClass();
		}
		return declared;
	}
}
