/*
 * Converts java.sql.Time to and from JSON strings in the 12-hour pattern "hh:mm:ss a" for Gson,
 * with FACTORY matching only the exact raw type java.sql.Time. Parsing and formatting share one
 * SimpleDateFormat under the adapter's lock, and JSON null maps to Java null both ways.
 */
package app.sqltypes;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.JsonSyntaxException;


final class SqlTimeAdapter extends TypeAdapter<Time> {
    static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            return (typeToken.getRawType() == Time.class) ? (TypeAdapter<T>) new SqlTimeAdapter() : null;
        }
    };
    /**
     * hh is the hour from 1 to 12 and a the AM/PM marker, so fourteen thirty is written as
     * "02:30:00 PM"; the marker text follows the default locale.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

    private SqlTimeAdapter() {
    }

    @Override
    public Time read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) { in.nextNull(); return null; }
        String s = in.nextString();
        try {
            // Here the Time is built inside the lock as well, though only the parse needs it.
            synchronized (this) {
                java.util.Date d = timeFormat.parse(s);
                return new Time(d.getTime());
            }
        } catch (ParseException e) {
            // Unparseable text is rethrown as JsonSyntaxException with the raw text and the reader path, keeping
            // the ParseException as cause.
            throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Time; at path " + in.getPreviousPath(), e);
        }
    }

    @Override
    public void write(JsonWriter out, Time value) throws IOException {
        if (value == null) { out.nullValue(); return; }
        String s;
        synchronized (this) { s = timeFormat.format(value); }
        out.value(s);
    }
}
