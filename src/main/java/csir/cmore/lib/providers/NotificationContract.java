/*
 * Defines the Notifications table as nine columns: description, timestamp, package, class name,
 * entity id and key, flag, read status and username. Each is stored as text or integer, and the
 * NUM_ indexes run from 3 to 11 in the order the columns are added. One shared instance is created
 * when the class loads.
 */
package csir.cmore.lib.providers;

public class NotificationContract extends BaseContract
{
	public static final NotificationContract NOTIFICATION_CONTRACT = new NotificationContract();

	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_PACKAGE = "package";
	public static final String COLUMN_CLASS_NAME = "class_name";
	public static final String COLUMN_ENTITY_ID = "entity_id";
	public static final String COLUMN_ENTITY_KEY = "entity_key";
	public static final String COLUMN_FLAG = "flag";
	/**
	 * The stored column name is "status", although the constant is named READ_STATUS. Raw query
	 * strings must use that literal.
	 */
	public static final String COLUMN_READ_STATUS = "status";
	public static final String COLUMN_USERNAME = "username";

	/**
	 * These three are plain values, not columns: none of them is passed to addColumn. The status
	 * column they sit beside is registered as text.
	 */
	public static final String STATUS_SEEN = "seen";
	public static final String STATUS_READ = "read";
	public static final String STATUS_UNSEEN = "unseen";

	public static final int NUM_DESCRIPTION = 3;
	public static final int NUM_TIMESTAMP = 4;
	public static final int NUM_PACKAGE = 5;
	public static final int NUM_CLASS_NAME = 6;
	public static final int NUM_ENTITY_ID = 7;
	public static final int NUM_ENTITY_KEY = 8;
	public static final int NUM_FLAG = 9;
	public static final int NUM_READ_STATUS = 10;
	public static final int NUM_USERNAME = 11;

	public NotificationContract()
	{
		LIST_NAME = "Notifications";
		ITEM_NAME = "Notification";

		addColumn(COLUMN_DESCRIPTION, dataTypes.text);
		addColumn(COLUMN_TIMESTAMP, dataTypes.text);
		addColumn(COLUMN_PACKAGE, dataTypes.text);
		addColumn(COLUMN_CLASS_NAME, dataTypes.text);
		addColumn(COLUMN_ENTITY_ID, dataTypes.integer);
		addColumn(COLUMN_ENTITY_KEY, dataTypes.integer);
		addColumn(COLUMN_FLAG, dataTypes.integer);
		addColumn(COLUMN_READ_STATUS, dataTypes.text);
		addColumn(COLUMN_USERNAME, dataTypes.text);

		init();
	}

}
