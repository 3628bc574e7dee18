/*
 * Reads and writes java.sql.Time as a 12-hour clock string, using one SimpleDateFormat per adapter
 * instance. FACTORY hands out a new adapter only for the exact Time type. Both directions go
 * through synchronized methods because they share the formatter. The untyped read and write
 * overrides forward to readTime and writeTime.
 */
package com.google.gson.b.a;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeTypeAdapter extends TypeAdapter {
	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings("unchecked")
		// we use a runtime check to make sure the 'T's equal
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
			// Only the exact Time class is matched, not subclasses; returning null lets Gson try
			// other factories for any other type.
			return (TypeAdapter<T>) (typeToken.getType() == Time.class ? new TimeTypeAdapter() : null);
		}
	};

	/**
	 * SimpleDateFormat keeps mutable state, so every use of it is synchronized. The pattern uses a
	 * 12-hour clock with an AM/PM marker, e.g. "01:05:09 PM".
	 */
	private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

	/**
	 * The parsed Date carries only a time of day, so the Time built from its millisecond value
	 * falls on the formatter's default day in the default time zone.
	 */
	public synchronized Time readTime(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		try {
			// The AM/PM marker is matched in the default locale, since the formatter was built
			// without an explicit locale.
			Date date = format.parse(reader.nextString());
			return new Time(date.getTime());
		} catch (ParseException e) {
			// A string that does not match the pattern is rethrown wrapped in JsonSyntaxException.
			throw new JsonSyntaxException(e);
		}
	}

	@Override
	public void write(JsonWriter writer, Object value) throws IOException {
		// A value that is not a Time fails this cast with a ClassCastException.
		writeTime(writer, (Time) value);
	}

	public synchronized void writeTime(JsonWriter writer, Time value) throws IOException {
		// A null Time is written as a JSON null.
		writer.value(value == null ? null : format.format(value));
	}

	@Override
	public Object read(JsonReader reader) throws IOException {
		return readTime(reader);
	}
}
