package csir.cmore.track;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The tracking database, closed and deleted with the rest of the app's data
 * (CmoreSyncApplication.clearCmoreData).
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "cmoretrack.db";
    private static final int DATABASE_VERSION = 1;

    private static MySQLiteHelper instance;

    private MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized MySQLiteHelper getHelper(Context context) {
        if (instance == null)
            instance = new MySQLiteHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
