/*
 * Converts enum constants to and from JSON strings through two lookup maps that the constructor
 * fills once from the enum's constants. Writing looks up the constant's primary name, and reading
 * looks up a constant by primary or alternate name. The typed readConstant and writeConstant
 * methods do the work, and the untyped read and write overrides only forward to them. For example,
 * a constant annotated with value "red" and alternate "r" is written as "red", and either "red" or
 * "r" reads back as that constant.
 */
package com.google.gson.b.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapts an enum by its name using its declared field name as well
 * as any values specified by the {@link SerializedName} annotation.
 */
final class EnumTypeAdapter<T extends Enum<T>> extends TypeAdapter {
	/**
	 * Holds every accepted input string: the primary names and all alternates.
	 */
	private final Map<String, T> nameToConstant = new HashMap<String, T>();
	/**
	 * Holds only the primary name of each constant, so writing never emits an alternate.
	 */
	private final Map<T, String> constantToName = new HashMap<T, String>();

	public EnumTypeAdapter(Class<T> classOfT) {
		try {
			// Each constant is written under the name from value() when annotated, otherwise under its
			// own name. Strings from alternate() are only accepted when reading.
			for (T constant : classOfT.getEnumConstants()) {
				String name = constant.name();
				// The constant's own name() is the name of its public field, so the field lookup
				// finds that constant's annotation.
				SerializedName annotation = classOfT.getField(name).getAnnotation(SerializedName.class);
				if (annotation != null) {
					name = annotation.value();
					for (String alternate : annotation.alternate()) {
						nameToConstant.put(alternate, constant);
					}
				}
				// The primary name is put after the alternates, so it wins for its own constant.
				// Across constants, a later duplicate key replaces an earlier one.
				nameToConstant.put(name, constant);
				constantToName.put(constant, name);
			}
		} catch (NoSuchFieldException e) {
			// Enum constants are public fields, so this lookup is not expected to fail.
			throw new AssertionError(e);
		}
	}

	public T readConstant(JsonReader reader) throws IOException {
		// A JSON null is consumed here so the reader moves past it before returning null.
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		// An unknown string reads as null rather than throwing.
		return nameToConstant.get(reader.nextString());
	}

	public void writeConstant(JsonWriter writer, T value) throws IOException {
		// A null constant is written as a JSON null.
		writer.value(value == null ? null : constantToName.get(value));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void write(JsonWriter writer, Object value) throws IOException {
		// Forwards to the typed writer, casting the untyped value to the enum type.
		writeConstant(writer, (T) value);
	}

	@Override
	public Object read(JsonReader reader) throws IOException {
		return readConstant(reader);
	}
}
