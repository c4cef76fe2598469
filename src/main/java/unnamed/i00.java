package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A query on the event store, picked by kind. Kind 6 loads the active contexts: those with
 * events waiting to be uploaded.
 */
public final class i00 {
    public final int kind;

    public i00(int kind) {
        this.kind = kind;
    }

    public Object a(SQLiteDatabase database) {
        switch (kind) {
            case 6: {
                List<l4> contexts = new ArrayList<>();
                try (Cursor cursor = database.rawQuery("SELECT DISTINCT t.backend_name, t.priority"
                        + " FROM transport_contexts t JOIN events e ON e.context_id = t._id", null)) {
                    while (cursor.moveToNext()) {
                        contexts.add(new l4(cursor.getString(0), cursor.getInt(1)));
                    }
                }
                return contexts;
            }
            default:
                throw new IllegalArgumentException("Unknown query kind " + kind);
        }
    }
}
