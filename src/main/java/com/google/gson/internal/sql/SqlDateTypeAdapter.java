/*
 * Converts java.sql.Date values to and from JSON strings with the pattern "MMM d, yyyy", so only
 * the calendar day is carried and any time of day is lost. A JSON null maps to a Java null in both
 * directions. The adapter is reached through FACTORY, and each adapter holds one formatter that
 * reads and writes share under a lock.
 */
package com.google.gson.internal.sql;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/** Adapter for {@link java.sql.Date}. */
final class SqlDateTypeAdapter extends TypeAdapter<java.sql.Date> {

  /**
   * Answers only when the requested raw type is exactly java.sql.Date. A subclass or any other
   * type gets null, so Gson goes on to its other factories.
   */
  static final TypeAdapterFactory FACTORY =
      new TypeAdapterFactory() {
        @SuppressWarnings("unchecked") // we use a runtime check to guarantee that 'T' is a Date
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
          return typeToken.getRawType() == java.sql.Date.class
              ? (TypeAdapter<T>) new SqlDateTypeAdapter()
              : null;
        }
      };

  /**
   * SimpleDateFormat holds mutable parse state, so every use below is wrapped in synchronized
   * (this). It uses the default locale and time zone.
   */
  private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateTypeAdapter() {}

  @Override
  public java.sql.Date read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    String s = in.nextString();
    try {
      java.util.Date date;
      synchronized (this) {
        date = format.parse(s);
      }
      // Keeps the parsed instant in milliseconds, which is midnight of the parsed day in the
      // default zone.
      return new java.sql.Date(date.getTime());
    } catch (ParseException e) {
      // The input string and the reader's previous path go into the message, and the
      // ParseException is kept as the cause.
      throw new JsonSyntaxException(
          "Failed parsing '" + s + "' as SQL Date; at path " + in.getPreviousPath(), e);
    }
  }

  @Override
  public void write(JsonWriter out, java.sql.Date value) throws IOException {
    if (value == null) {
      out.nullValue();
      return;
    }
    String s;
    synchronized (this) {
      s = format.format(value); // SQL date omits the 'time' part
    }
    out.value(s);
  }
}
