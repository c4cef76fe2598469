package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A query on the event store, picked by kind. Kind 6 loads the active contexts: those with
 * events waiting to be uploaded.
 */
public final class EventStoreQuery {
    public final int kind;

    public EventStoreQuery(int kind) {
        this.kind = kind;
    }

    public Object run(SQLiteDatabase database) {
        switch (kind) {
            case 6: {
                List<TransportContext> contexts = new ArrayList<>();
                try (Cursor cursor = database.rawQuery("SELECT DISTINCT t.backend_name, t.priority"
                        + " FROM transport_contexts t JOIN events e ON e.context_id = t._id", null)) {
                    while (cursor.moveToNext()) {
                        contexts.add(new TransportContext(cursor.getString(0), cursor.getInt(1)));
                    }
                }
                return contexts;
            }
            default:
                throw new IllegalArgumentException("Unknown query kind " + kind);
        }
    }
}
