/*
 * Creates the events table with an autoincrement id, a text payload and an integer timestamp.
 */
package eventstore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class EventSchema extends SQLiteOpenHelper {
    public static final int VERSION = 1;

    public EventSchema(Context context, int version, String name) {
        // A null factory means the default cursor factory is used.
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, payload TEXT, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and all its rows, then rebuilds it empty.
        db.execSQL("DROP TABLE IF EXISTS events");
        onCreate(db);
    }
}
