package csir.cmore;

import android.content.Context;

import csir.cmore.sync.providers.DatabaseHelper;

/**
 * The database helper is a process-wide singleton, so rows outlive a Robolectric test; a test
 * that counts rows starts from empty tables with this, through the helper's own upgrade path.
 */
public final class TestDatabase {

    public static void wipe(Context context) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        helper.onUpgrade(helper.getWritableDatabase(), DatabaseHelper.DATABASE_VERSION - 1,
                DatabaseHelper.DATABASE_VERSION);
    }
}
