/*
 * Describes one SQLite table and its content URI. A subclass sets LIST_NAME and ITEM_NAME,
 * registers its columns with addColumn and then calls init, which builds the authority, URI, MIME
 * types, PROJECTION and the private create statement from those values. onCreate runs that
 * statement, and onUpgrade drops the table and runs it again.
 */
package csir.cmore.lib.providers;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContract implements BaseColumns {

	public String AUTHORITY;
	public Uri CONTENT_URI;

	public String LIST_NAME;
	public String CONTENT_TYPE;

	public String ITEM_NAME;
	public String CONTENT_ITEM_TYPE;

	/**
	 * Each NUM_ constant is a position in PROJECTION: the three fixed columns hold 0 to 2, and
	 * subclass columns follow from 3 in the order they were added.
	 */
	public static final String COLUMN_ID = _ID;
	public static final int NUM_ID = 0;

	public static final String COLUMN_SERVERID = "serverId";
	public static final int NUM_SERVERID = 1;

	public static final String COLUMN_SYNCSTATUS = "syncStatus";
	public static final int NUM_SYNCSTATUS = 2;

	public static final String SYNC_NETWORK_PROBLEM = "networkProblem";

	public static final String SYNC_UPLOAD_READY = "upload";

	public static final String SYNC_UPLOAD_READY_WHEN_NETWORK_ALLOWS = "uploadInBetterNetwork";

	public static final String SYNC_INSERTED = "inserted";

	public static final String SYNC_DELETE = "delete";

	public static final String SYNC_CHANGED = "change";

	public static final String SYNC_SYNCHRONISED = "synchronised";

	public static final String SYNC_UPLOADED = "uploaded";

	public String[] PROJECTION;

	/**
	 * colTypes gives each column's SQL type and columns keeps the order of the addColumn calls; a
	 * repeated name adds a second list entry without growing colTypes, so init would write past
	 * the end of PROJECTION.
	 */
	private ContentValues colTypes = new ContentValues();
	private List<String> columns = new ArrayList<String>();
	
	private String DATABASE_CREATE;

	protected enum dataTypes {
		integer,
		text,
		real}

	protected void addColumn(String colName, dataTypes colType) {
		colTypes.put(colName, colType.toString());
		columns.add(colName);
	}

	protected void init() {
		AUTHORITY = "csir.cmore.sync." + ITEM_NAME + "ContentProvider";
		CONTENT_URI =
				Uri.parse("content://" + AUTHORITY + "/" + LIST_NAME);
		CONTENT_TYPE = "vnd.android.cursor.dir/" + LIST_NAME;
		CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + ITEM_NAME;

		PROJECTION = new String[colTypes.size() + 3];
		PROJECTION[0] = COLUMN_ID;
		PROJECTION[1] = COLUMN_SERVERID;
		PROJECTION[2] = COLUMN_SYNCSTATUS;
		DATABASE_CREATE =
				"create table " + LIST_NAME + "(" + _ID
						+ " integer primary key autoincrement,"
						+ COLUMN_SERVERID + " integer,"
						+ COLUMN_SYNCSTATUS + " text";
		int i = 0;
		for (String col : columns) {
			PROJECTION[i + 3] = col;
			DATABASE_CREATE += ", " + col + " " + colTypes.getAsString(col);
			i++;
		}

		DATABASE_CREATE += ");";
	}

	// Method to create the table
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	// Drops and recreates the table on upgrade
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(BaseContract.class.getName(),
				"Upgrading database from version " + oldVersion
				+ " to " + newVersion
				+ ", which will destroy all old data in table "
				+ LIST_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + LIST_NAME);
		onCreate(database);
	}

}
