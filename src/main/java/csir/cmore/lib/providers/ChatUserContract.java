/*
 * Defines the ChatUsers table with seven columns after the base three, reached through the shared
 * CHAT_USER_CONTRACT instance, which init fills with the authority
 * csir.cmore.sync.ChatUserContentProvider.
 */
package csir.cmore.lib.providers;

public class ChatUserContract extends BaseContract {

	public static final ChatUserContract CHAT_USER_CONTRACT = new ChatUserContract();

	public static final String COLUMN_SERVERUSERID = "userId";
	public static final int NUM_SERVERUSERID = 3;

	public static final String COLUMN_USERGROUPID = "userGroupId";
	public static final int NUM_USERGROUPID = 4;

	public static final String COLUMN_SERVERUSERGROUPID = "serverUserGroupId";
	public static final int NUM_SERVERUSERGROUPID = 5;

	public static final String COLUMN_LASTREADID = "lastChatMessageId";
	public static final int NUM_LASTREADID = 6;

	public static final String COLUMN_FULLNAME = "fullName";
	public static final int NUM_FULLNAME = 7;

	public static final String COLUMN_LASTACTIVITY = "lastActivity";
	public static final int NUM_LASTACTIVITY = 8;

	public static final String COLUMN_FLAG = "flag";
	public static final int NUM_FLAG = 9;
	public static final String FLAG_ADDED = "flagAddUser";
	public static final String FLAG_REMOVED = "flagRemoveUser";

	/**
	 * Seven added columns give PROJECTION ten entries, so flag sits at 9 as NUM_FLAG states; only
	 * fullName, lastActivity and flag are text, and the FLAG_ strings fit that text column.
	 */
	public ChatUserContract() {
		LIST_NAME = "ChatUsers";
		ITEM_NAME = "ChatUser";

		addColumn(COLUMN_SERVERUSERID, dataTypes.integer);
		addColumn(COLUMN_USERGROUPID, dataTypes.integer);
		addColumn(COLUMN_SERVERUSERGROUPID, dataTypes.integer);
		addColumn(COLUMN_LASTREADID, dataTypes.integer);
		addColumn(COLUMN_FULLNAME, dataTypes.text);
		addColumn(COLUMN_LASTACTIVITY, dataTypes.text);
		addColumn(COLUMN_FLAG, dataTypes.text);

		init();

	}

}
