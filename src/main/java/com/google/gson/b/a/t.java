package com.google.gson.b.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.u;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapts an enum by its name using its declared field name as well
 * as any values specified by the {@link com.google.gson.a.c_2} annotation.
 */
final class t<T extends Enum<T>> extends u {
	private final Map<String, T> a = new HashMap<String, T>();
	private final Map<T, String> b = new HashMap<T, String>();

	public t(Class<T> classOfT) {
		try {
			// Each constant is written under the name from a() when annotated, otherwise under its
			// own name. Strings from b() are only accepted when reading.
			for (T constant : classOfT.getEnumConstants()) {
				String name = constant.name();
				com.google.gson.a.c_2 annotation = classOfT.getField(name).getAnnotation(com.google.gson.a.c_2.class);
				if (annotation != null) {
					name = annotation.a();
					for (String alternate : annotation.b()) {
						a.put(alternate, constant);
					}
				}
				// The primary name is put after the alternates, so it wins for its own constant.
				// Across constants, a later duplicate key replaces an earlier one.
				a.put(name, constant);
				b.put(constant, name);
			}
		} catch (NoSuchFieldException e) {
			// Enum constants are public fields, so this lookup is not expected to fail.
			throw new AssertionError(e);
		}
	}

	public T a(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		// An unknown string reads as null rather than throwing.
		return a.get(reader.nextString());
	}

	public void a(JsonWriter writer, T value) throws IOException {
		writer.value(value == null ? null : b.get(value));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void a(JsonWriter writer, Object value) throws IOException {
		a(writer, (T) value);
	}

	@Override
	public Object b(JsonReader reader) throws IOException {
		return a(reader);
	}
}
