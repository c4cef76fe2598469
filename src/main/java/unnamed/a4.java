package unnamed;

import android.util.JsonReader;

import java.io.IOException;
import java.io.Reader;

/**
 * The upload response: a is the wait in milliseconds before the next upload, 0 when the server
 * names none.
 */
public final class a4 {
    public final long a;

    public a4(long a) {
        this.a = a;
    }

    /**
     * Reads {"nextRequestWaitMillis": n}; n may come as a string, other members are skipped.
     */
    public static a4 a(Reader reader) throws IOException {
        JsonReader json = new JsonReader(reader);
        long wait = 0L;
        json.beginObject();
        while (json.hasNext()) {
            if (json.nextName().equals("nextRequestWaitMillis")) {
                wait = json.nextLong();
            } else {
                json.skipValue();
            }
        }
        json.endObject();
        return new a4(wait);
    }
}
