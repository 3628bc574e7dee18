/*
 * Tests four Gson type adapters from this package. They cover the twelve-hour java.sql.Time
 * adapter, the tree adapter built from a JsonSerializer/JsonDeserializer pair, the wrapper that
 * chooses an adapter by a value's runtime class, and the enum adapter that reads @SerializedName.
 * Each test builds its own Gson or adapter. The only shared state is the JVM default locale, which
 * setup changes and teardown puts back.
 */
package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.Time;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** Job 35: the gson adapters the app carries in com.google.gson.b.a. */
public class GsonAdaptersTest {

	/**
	 * Holds the default locale seen before each test, so that the switch to US does not leak into
	 * later tests in the same JVM.
	 */
	private Locale locale;

	@Before
	public void englishDayHalves() {
		locale = Locale.getDefault();
		// The AM/PM marker of the time pattern follows the default locale. Under a locale with
		// other day-half names, the expected strings below would not match.
		Locale.setDefault(Locale.US);
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	// ---- TimeTypeAdapter: java.sql.Time as "hh:mm:ss a"

	@Test
	@SuppressWarnings("deprecation")
	public void timeIsWrittenAndReadOnATwelveHourClock() {
		Gson gson = new GsonBuilder().registerTypeAdapterFactory(TimeTypeAdapter.FACTORY).create();
		// Hour 13 becomes 01 with PM. On the next line hour 0 becomes 12 with AM, because the
		// twelve-hour field runs from 1 to 12.
		assertEquals("\"01:05:09 PM\"", gson.toJson(new Time(13, 5, 9)));
		assertEquals("\"12:40:00 AM\"", gson.toJson(new Time(0, 40, 0)));
		// Time.toString prints on a 24-hour clock, so 07:30:15 PM reads back as 19:30:15.
		assertEquals("07:30:15", gson.fromJson("\"07:30:15 AM\"", Time.class).toString());
		assertEquals("19:30:15", gson.fromJson("\"07:30:15 PM\"", Time.class).toString());
	}

	@Test
	public void aTimeNotInThePatternIsASyntaxErrorNullStaysNullOtherTypesAreNotTaken() {
		Gson gson = new GsonBuilder().registerTypeAdapterFactory(TimeTypeAdapter.FACTORY).create();
		try {
			// Text without seconds and a day half does not match the pattern, and the parse
			// failure reaches the caller as JsonSyntaxException.
			gson.fromJson("\"19:30\"", Time.class);
			fail("read a time without seconds and day half");
		} catch (JsonSyntaxException expected) {
		}
		assertNull(gson.fromJson("null", Time.class));
		assertEquals("null", gson.toJson(null, Time.class));
		// The factory answers only for Time itself. For java.util.Date, the superclass of Time, it
		// returns null, so Gson goes on to other factories.
		assertNull(TimeTypeAdapter.FACTORY.create(gson, TypeToken.get(java.util.Date.class)));
	}

	// ---- TreeTypeAdapter: a serializer/deserializer pair as a type adapter

	static final class Price {
		long cents;
		String currency;

		Price(long cents, String currency) {
			this.cents = cents;
			this.currency = currency;
		}
	}

	/** Writes a price as [cents, currency] through the context. */
	private static final JsonSerializer<Price> AS_PAIR = new JsonSerializer<Price>() {
		@Override
		public JsonElement serialize(Price src, Type type, JsonSerializationContext context) {
			JsonArray pair = new JsonArray();
			// Both items go back through the context to this Gson's own adapters. The boxed Long
			// therefore comes out as 1250, not 1250.0, and the currency is written as a plain
			// string.
			pair.add(context.serialize(src.cents));
			pair.add(context.serialize(src.currency, String.class));
			return pair;
		}
	};

	private static final JsonDeserializer<Price> FROM_PAIR = new JsonDeserializer<Price>() {
		@Override
		public Price deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
			JsonArray pair = json.getAsJsonArray();
			// The first item is read through the context as a primitive long and the second is
			// taken directly as a string. The input must be an array of at least two items, or
			// getAsJsonArray or get throws.
			return new Price(context.<Long>deserialize(pair.get(0), long.class), pair.get(1).getAsString());
		}
	};

	/** A Gson whose prices go through TreeTypeAdapter with these halves (either may be null). */
	private static Gson pricesThrough(final JsonSerializer<Price> serializer, final JsonDeserializer<Price> deserializer) {
		return new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
				// Only Price gets the tree adapter. Returning null leaves every other type,
				// including the long and String that the pair reaches through its context, to
				// Gson's usual adapters.
				if (type.getRawType() != Price.class) {
					return null;
				}
				// Passing this factory as the skip-past one lets TreeTypeAdapter ask Gson for the
				// adapter after it whenever a half is null. That adapter is the reflective one the
				// fallback test depends on.
				return (TypeAdapter<T>) new TreeTypeAdapter<Price>(serializer, deserializer, gson, (TypeToken<Price>) type, this);
			}
		}).create();
	}

	@Test
	public void aSerializerAndDeserializerPairWritesAndReadsThroughItsContext() {
		Gson gson = pricesThrough(AS_PAIR, FROM_PAIR);
		assertEquals("[1250,\"EUR\"]", gson.toJson(new Price(1250, "EUR")));
		Price read = gson.fromJson("[399,\"CNY\"]", Price.class);
		assertEquals(399, read.cents);
		assertEquals("CNY", read.currency);
	}

	@Test
	public void aMissingHalfFallsBackToGsonsOwnAdapterAndNullNeverReachesThePair() {
		// With no deserializer, reading falls to the reflective delegate. The input is therefore
		// the object form with field names, not the pair.
		Gson writeOnly = pricesThrough(AS_PAIR, null);
		Price read = writeOnly.fromJson("{\"cents\":75,\"currency\":\"USD\"}", Price.class);
		assertEquals(75, read.cents);
		assertEquals("USD", read.currency);
		Gson readOnly = pricesThrough(null, FROM_PAIR);
		// With no serializer, writing goes through the same delegate and gives the object form.
		assertEquals("{\"cents\":20,\"currency\":\"JPY\"}", readOnly.toJson(new Price(20, "JPY")));

		Gson pair = pricesThrough(AS_PAIR, FROM_PAIR);
		// TreeTypeAdapter handles null on its own, writing and reading null without calling
		// AS_PAIR or FROM_PAIR. Both of those would throw on a null value.
		assertEquals("null", pair.toJson(null, Price.class));
		assertNull(pair.fromJson("null", Price.class));
	}

	// ---- TypeAdapterRuntimeTypeWrapper: writing with the runtime type's adapter

	static class Animal {
		String name;
	}

	static class Dog extends Animal {
		boolean fetches;
	}

	static class Cat extends Animal {
		int lives;
	}

	/** A non-reflective adapter that writes only the name. */
	static final class NameOnly extends TypeAdapter<Animal> {
		@Override
		public void write(JsonWriter out, Animal value) throws IOException {
			out.value("animal " + value.name);
		}

		@Override
		public Animal read(JsonReader in) throws IOException {
			Animal animal = new Animal();
			animal.name = in.nextString().substring("animal ".length());
			return animal;
		}
	}

	private static Dog dog(String name) {
		Dog dog = new Dog();
		dog.name = name;
		dog.fetches = true;
		return dog;
	}

	@Test
	public void aValueIsWrittenWithItsRuntimeTypesAdapterAndReadWithTheDeclaredOne() throws IOException {
		Gson gson = new Gson();
		// The declared adapter is Gson's reflective one for Animal. Because that is reflective,
		// writing a Dog switches to the Dog adapter, so fetches appears. The trees are compared
		// rather than the strings, so field order does not matter.
		TypeAdapterRuntimeTypeWrapper<Animal> adapter = new TypeAdapterRuntimeTypeWrapper<Animal>(gson, gson.getAdapter(Animal.class), Animal.class);
		assertEquals(new JsonParser().parse("{\"fetches\":true,\"name\":\"Rex\"}"),
				new JsonParser().parse(adapter.toJson(dog("Rex"))));
		// Reading has no value whose class could be checked, so the declared Animal adapter reads.
		// The result is a plain Animal and fetches is dropped.
		Animal read = adapter.fromJson("{\"fetches\":true,\"name\":\"Tom\"}");
		assertEquals(Animal.class, read.getClass());
		assertEquals("Tom", read.name);
	}

	@Test
	public void aCustomDeclaredAdapterWinsOverAReflectiveRuntimeOneButNotOverACustomOne() throws IOException {
		Gson gson = new GsonBuilder().registerTypeAdapter(Cat.class, new TypeAdapter<Cat>() {
			@Override
			public void write(JsonWriter out, Cat value) throws IOException {
				out.value(value.name + " x" + value.lives);
			}

			@Override
			public Cat read(JsonReader in) {
				throw new UnsupportedOperationException();
			}
		}).create();
		// The declared adapter here is custom. A Dog's runtime adapter is only reflective, so
		// NameOnly writes it. Cat has a registered adapter, which wins over the declared one.
		TypeAdapterRuntimeTypeWrapper<Animal> adapter = new TypeAdapterRuntimeTypeWrapper<Animal>(gson, new NameOnly(), Animal.class);
		assertEquals("\"animal Rex\"", adapter.toJson(dog("Rex")));
		Cat cat = new Cat();
		cat.name = "Mimi";
		cat.lives = 9;
		// The registered Cat adapter joins the name and lives: Mimi plus x9.
		assertEquals("\"Mimi x9\"", adapter.toJson(cat));

		// a declared generic type is no class: no runtime lookup, the declared adapter writes
		Type listType = new TypeToken<List<Animal>>() {
		}.getType();
		TypeAdapterRuntimeTypeWrapper<List<Animal>> lists = new TypeAdapterRuntimeTypeWrapper<List<Animal>>(gson, new TypeAdapter<List<Animal>>() {
			@Override
			public void write(JsonWriter out, List<Animal> value) throws IOException {
				out.value(value.size() + " animals");
			}

			@Override
			public List<Animal> read(JsonReader in) {
				throw new UnsupportedOperationException();
			}
		}, listType);
		// The 2 counts the Dog and the Cat; neither element's own adapter is consulted.
		assertEquals("\"2 animals\"", lists.toJson(Arrays.<Animal>asList(dog("Rex"), cat)));
	}

	// ---- EnumTypeAdapter: enum constants by name or @SerializedName

	enum Size {
		SMALL,
		/**
		 * The value is the only name written. The alternates are accepted on read alongside it.
		 */
		@SerializedName(value = "md", alternate = {"medium", "M"})
		MEDIUM,
		@SerializedName("xl")
		LARGE
	}

	@Test
	public void enumConstantsGoByTheirNameOrTheirSerializedName() throws IOException {
		// The adapter is built straight from the enum class, with no Gson involved.
		EnumTypeAdapter<Size> adapter = new EnumTypeAdapter<Size>(Size.class);
		assertEquals("\"SMALL\"", adapter.toJson(Size.SMALL));
		assertEquals("\"md\"", adapter.toJson(Size.MEDIUM));
		assertEquals("\"xl\"", adapter.toJson(Size.LARGE));
		assertEquals(Size.SMALL, adapter.fromJson("\"SMALL\""));
		assertEquals(Size.MEDIUM, adapter.fromJson("\"md\""));
		assertEquals(Size.LARGE, adapter.fromJson("\"xl\""));
	}

	@Test
	public void alternatesAreReadOnlyAndUnknownOrRenamedNamesReadAsNull() throws IOException {
		EnumTypeAdapter<Size> adapter = new EnumTypeAdapter<Size>(Size.class);
		assertEquals(Size.MEDIUM, adapter.fromJson("\"medium\""));
		assertEquals(Size.MEDIUM, adapter.fromJson("\"M\""));
		// Once a constant has a SerializedName, its Java name is no longer recognised. Unknown
		// names and JSON null both read as null rather than throwing.
		assertNull(adapter.fromJson("\"MEDIUM\""));
		assertNull(adapter.fromJson("\"huge\""));
		assertNull(adapter.fromJson("null"));
		// A null constant is written as JSON null.
		assertEquals("null", adapter.toJson(null));
	}
}
