package csir.cmore.sync.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import csir.cmore.lib.providers.BaseContract;

/**
 * Content provider over one contract's table in the shared database. It answers the contract's
 * list URI (LIST_NAME) and item URI (LIST_NAME/#). The database is opened on every call and never
 * cached, because CmoreSyncApplication closes and deletes it through the same helper.
 */
public class BaseProvider<T extends BaseContract> extends ContentProvider {

    private static final int LIST = 1;
    private static final int ITEM = 2;

    protected final T mContract;
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public BaseProvider(T contract) {
        mContract = contract;
        mUriMatcher.addURI(contract.AUTHORITY, contract.LIST_NAME, LIST);
        mUriMatcher.addURI(contract.AUTHORITY, contract.LIST_NAME + "/#", ITEM);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * What queries read from; a joining provider returns a sub-select under its processor's alias.
     */
    protected String getQueryTables() {
        return mContract.LIST_NAME;
    }

    private SQLiteDatabase getDatabase() {
        return DatabaseHelper.getHelper(getContext()).getWritableDatabase();
    }

    /**
     * An item URI narrows the selection to its row, whose id comes first in withItemArgs.
     */
    private String withItem(Uri uri, String selection) {
        switch (mUriMatcher.match(uri)) {
            case LIST:
                return selection;
            case ITEM:
                return DatabaseUtils.concatenateWhere("_id = ?", selection);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private String[] withItemArgs(Uri uri, String[] selectionArgs) {
        if (mUriMatcher.match(uri) != ITEM)
            return selectionArgs;
        String[] id = {String.valueOf(ContentUris.parseId(uri))};
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return mUriMatcher.match(uri) == ITEM ? mContract.CONTENT_ITEM_TYPE : mContract.CONTENT_TYPE;
    }

    /**
     * The sort order goes to SQLite as given, so callers may end it with a LIMIT.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = getDatabase().query(getQueryTables(), projection, withItem(uri, selection),
                withItemArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = getDatabase().insert(mContract.LIST_NAME, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(mContract.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = getDatabase().update(mContract.LIST_NAME, values, withItem(uri, selection),
                withItemArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = getDatabase().delete(mContract.LIST_NAME, withItem(uri, selection),
                withItemArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
