package csir.cmore.saw.util;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.util.Log;

/**
 * A CursorLoader that does not fail when the provider is missing or refuses access: it then
 * delivers an empty cursor whose count is -1, which the incident list shows as the prompt to
 * install the app again.
 */
public class GracefulCursorLoader extends CursorLoader {

    private static final String TAG = "GracefulCursorLoader";

    public GracefulCursorLoader(Context context, Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        try {
            cursor = super.loadInBackground();
        } catch (SecurityException e) {
            Log.e(TAG, "No access to " + getUri() + ": " + e);
        }
        if (cursor != null)
            return cursor;
        return new MatrixCursor(new String[0]) {
            @Override
            public int getCount() {
                return -1;
            }
        };
    }
}
