/*
 * Converts java.sql.Date to and from JSON strings in the pattern "MMM d, yyyy" for Gson. FACTORY
 * hands out a new adapter only for the exact raw type java.sql.Date; read and write share one
 * SimpleDateFormat guarded by the adapter's own lock, and JSON null maps to Java null both ways.
 */
package app.sqltypes;

import java.io.IOException;
import java.sql.Date;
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


final class SqlDateAdapter extends TypeAdapter<Date> {
    static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            return typeToken.getRawType() == Date.class ? (TypeAdapter<T>) new SqlDateAdapter() : null;
        }
    };

    /**
     * SimpleDateFormat keeps parse state and is not thread-safe, hence the synchronized blocks;
     * the month abbreviation follows the default locale, so written and accepted text change with
     * it.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

    private SqlDateAdapter() {
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) { in.nextNull(); return null; }
        String s = in.nextString();
        try {
            java.util.Date u;
            synchronized (this) { u = dateFormat.parse(s); }
            // The pattern has no time fields, so the kept instant is midnight of the parsed day in
            // the default time zone.
            return new Date(u.getTime());
        } catch (ParseException e) {
            // Unparseable text is rethrown as JsonSyntaxException with the raw text and the reader path, keeping
            // the ParseException as cause.
            throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Date; at path " + in.getPreviousPath(), e);
        }
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) { out.nullValue(); return; }
        String s;
        synchronized (this) { s = dateFormat.format(value); }
        out.value(s);
    }
}
