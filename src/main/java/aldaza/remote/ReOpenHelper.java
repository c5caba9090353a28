/*
 * Gives the database file name and schema version 1; both callbacks are empty, so opening creates
 * the file without tables and a version change alters nothing here.
 */
package aldaza.remote;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the recent remote database; ReDbManager creates its table.
 */
public class ReOpenHelper extends SQLiteOpenHelper
{
    public ReOpenHelper(Context context)
    {
        super(context, "bangya_remote.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
