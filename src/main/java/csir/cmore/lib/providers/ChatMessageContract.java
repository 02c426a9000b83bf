/*
 * Defines the ChatMessages table with nine columns after the base three, and a shared
 * CHAT_MESSAGE_CONTRACT instance built at class load. Its STATUS_ and TYPE_ strings are declared
 * next to the text columns status and type.
 */
package csir.cmore.lib.providers;

public class ChatMessageContract extends BaseContract {

	public static final ChatMessageContract CHAT_MESSAGE_CONTRACT = new ChatMessageContract();

	public static final String COLUMN_ROOTID = "Id";
	public static final int NUM_ROOTID = 3;

	public static final String COLUMN_SERVERROOTID = "userGroupId";
	public static final int NUM_SERVERROOTID = 4;

	public static final String COLUMN_USERSERVERID = "userId";
	public static final int NUM_USERSERVERID = 5;

	public static final String COLUMN_DISPLAY_NAME = "displayName";
	public static final int NUM_DISPLAY_NAME = 6;

	public static final String COLUMN_TEXT = "text";
	public static final int NUM_TEXT = 7;

	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final int NUM_TIMESTAMP = 8;

	public static final String COLUMN_NOTIFICATION = "notification";
	public static final int NUM_NOTIFICATION = 9;

	public static final String COLUMN_STATUS = "status";
	public static final int NUM_STATUS = 10;
	public static final String STATUS_CREATED = "Created";
	public static final String STATUS_UPLOADED = "Uploaded";
	public static final String STATUS_DELIVERED = "Delivered";
	public static final String STATUS_READ = "Read";

	public static final String COLUMN_TYPE = "type";
	public static final int NUM_TYPE = 11;
	public static final String TYPE_SENT = "sent";
	public static final String TYPE_RECEIVED = "received";
	/**
	 * Has the same value as COLUMN_NOTIFICATION, though one names a column and the other is a
	 * string constant, so comparing the two gives equal strings.
	 */
	public static final String TYPE_NOTIFICATION = "notification";

	/**
	 * Nine added columns make PROJECTION twelve long, so type lands at 11, matching NUM_TYPE; the
	 * addColumn order must follow the NUM_ values.
	 */
	public ChatMessageContract() {
		LIST_NAME = "ChatMessages";
		ITEM_NAME = "ChatMessage";

		addColumn(COLUMN_ROOTID, dataTypes.integer);
		addColumn(COLUMN_SERVERROOTID, dataTypes.integer);
		addColumn(COLUMN_USERSERVERID, dataTypes.integer);
		addColumn(COLUMN_DISPLAY_NAME, dataTypes.text);
		addColumn(COLUMN_TEXT, dataTypes.text);
		addColumn(COLUMN_TIMESTAMP, dataTypes.text);
		addColumn(COLUMN_NOTIFICATION, dataTypes.integer);
		addColumn(COLUMN_STATUS, dataTypes.text);
		addColumn(COLUMN_TYPE, dataTypes.text);
		init();

	}

}
