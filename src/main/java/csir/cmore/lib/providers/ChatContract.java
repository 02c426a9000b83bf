/*
 * Defines the Chats table: its constructor registers sixteen columns after the three base ones and
 * calls init, and the shared CHAT_CONTRACT instance is built when the class loads. The NUM_
 * constants must keep matching the order of the addColumn calls, since they are read as PROJECTION
 * positions.
 */
package csir.cmore.lib.providers;

public class ChatContract extends BaseContract {

	/**
	 * This instance is created during class initialisation, before the fields below it are
	 * reached; the String and int constants it uses are compile-time constants and are inlined, so
	 * the constructor still sees their values.
	 */
	public static final ChatContract CHAT_CONTRACT = new ChatContract();

	public static final String COLUMN_CHATNAME = "title";
	public static final int NUM_CHATNAME = 3;

	public static final String COLUMN_CHATTYPE = "groupType";
	public static final int NUM_CHATTYPE = 4;
	public static final String CHAT_TYPE_USER = "Chat";
	public static final String CHAT_TYPE_GROUP = "GroupChat";
	public static final String CHAT_TYPE_USERGROUP = "UserGroup";

	public static final String COLUMN_LASTACTIVITY = "timestamp";
	public static final int NUM_LASTACTIVITY = 5;

	public static final String COLUMN_LASTMESSAGE = "lastChat";
	public static final int NUM_LASTMESSAGE = 6;

	public static final String COLUMN_ICONURL = "thumbFilePath";
	public static final int NUM_ICONURL = 7;

	public static final String COLUMN_CHATUSERS = "chatUsers";
	public static final int NUM_CHATUSERS = 8;

	public static final String COLUMN_LASTMESSAGESTATE = "lastMessageState";
	public static final int NUM_LASTMESSAGESTATE = 9;

	public static final String COLUMN_UNREAD = "unread";
	public static final int NUM_UNREAD = 10;

	public static final String COLUMN_ACKCHATMESSAGEID = "ackChatMessageId";
	public static final int NUM_ACKCHATMESSAGEID = 11;

	public static final String COLUMN_ACTION = "action";
	public static final int NUM_ACTION = 12;
	public static final String ACTION_ADD_USER = "AddUser";
	public static final String ACTION_REMOVE_USER = "RemoveUser";
	public static final String ACTION_ARCHIVE = "Archive";

	public static final String COLUMN_MEDIAITEMID = "mediaItemId";
	public static final int NUM_MEDIAITEMID = 13;

	public static final String COLUMN_ADMINID = "groupAdminUserId";
	public static final int NUM_ADMINID = 14;

	public static final String COLUMN_CREATED = "created";
	public static final int NUM_CREATED = 15;

	public static final String COLUMN_ISMUTED = "isMuted";
	public static final int NUM_ISMUTED = 16;

	public static final String COLUMN_ISARCHIVED = "isArchived";
	public static final int NUM_ISARCHIVED = 17;

	public static final String COLUMN_LASTMESSAGEID = "lastMessageId";
	public static final int NUM_LASTMESSAGEID = 18;

	//Uploads new picture
	public static final String SYNC_UPLOAD_STARTED = "uploadPicture";

	/**
	 * Sixteen added columns give PROJECTION nineteen entries, so the last one, lastMessageId, sits
	 * at 18 as NUM_LASTMESSAGEID says; inserting a column in the middle would shift every later
	 * index.
	 */
	public ChatContract() {
		LIST_NAME = "Chats";
		ITEM_NAME = "Chat";
		addColumn(COLUMN_CHATNAME, dataTypes.text);
		addColumn(COLUMN_CHATTYPE, dataTypes.text);
		addColumn(COLUMN_LASTACTIVITY, dataTypes.text);
		addColumn(COLUMN_LASTMESSAGE, dataTypes.text);
		addColumn(COLUMN_ICONURL, dataTypes.text);
		addColumn(COLUMN_CHATUSERS, dataTypes.text);
		addColumn(COLUMN_LASTMESSAGESTATE, dataTypes.text);
		// unread, ackChatMessageId, mediaItemId, groupAdminUserId, isMuted and isArchived are
		// declared integer, so SQLite gives them integer affinity, while the rest, timestamp and
		// created included, are text.
		addColumn(COLUMN_UNREAD, dataTypes.integer);
		addColumn(COLUMN_ACKCHATMESSAGEID, dataTypes.integer);
		addColumn(COLUMN_ACTION, dataTypes.text);
		addColumn(COLUMN_MEDIAITEMID, dataTypes.integer);
		addColumn(COLUMN_ADMINID, dataTypes.integer);
		addColumn(COLUMN_CREATED, dataTypes.text);
		addColumn(COLUMN_ISMUTED, dataTypes.integer);
		addColumn(COLUMN_ISARCHIVED, dataTypes.integer);
		addColumn(COLUMN_LASTMESSAGEID, dataTypes.integer);

		init();

	}

}
