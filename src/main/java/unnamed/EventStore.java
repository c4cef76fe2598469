package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * The transport's event store: its database and the clock that stamps it.
 */
public final class EventStore {
    private final SQLiteDatabase database;
    public final Clock clock;

    public EventStore(SQLiteDatabase database, Clock clock) {
        this.database = database;
        this.clock = clock;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Runs the query in one transaction and gives what it returns.
     */
    public Object runInTransaction(EventStoreQuery query) {
        database.beginTransaction();
        try {
            Object result = query.run(database);
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }
}
