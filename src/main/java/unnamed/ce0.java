package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * The transport's event store: its database and the clock f that stamps it.
 */
public final class ce0 {
    private final SQLiteDatabase database;
    public final wk0 f;

    public ce0(SQLiteDatabase database, wk0 f) {
        this.database = database;
        this.f = f;
    }

    public SQLiteDatabase a() {
        return database;
    }

    /**
     * Runs the query in one transaction and gives what it returns.
     */
    public Object h(i00 query) {
        database.beginTransaction();
        try {
            Object result = query.a(database);
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }
}
