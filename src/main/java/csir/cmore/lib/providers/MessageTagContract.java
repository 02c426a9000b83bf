/*
 * Defines the MessageTags table, which links messages to tags by both local and server ids. After
 * init, the constructor widens PROJECTION by one slot for a name column that is never passed to
 * addColumn.
 */
package csir.cmore.lib.providers;

public class MessageTagContract extends BaseContract
{
	public static final MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();
	
	public static final String COLUMN_MESSAGEID = "messageId";
	public static final String COLUMN_SERVERMESSAGEID = "serverMessageId";
	public static final String COLUMN_TAGID = "tagId";
	public static final String COLUMN_SERVERTAGID = "serverTagId";
	public static final String COLUMN_JOIN_TAG_NAME = "name";
	
	/**
	 * These indexes follow the order of the addColumn calls, not the order of declaration. The tag
	 * columns are added first, so tagId is 3 and messageId is 5.
	 */
	public static final int NUM_MESSAGEID = 5;
	public static final int NUM_SERVERMESSAGEID = 6;
	public static final int NUM_TAGID = 3;
	public static final int NUM_SERVERTAGID = 4;
	public static final int NUM_JOIN_TAG_NAME = 7;


	public MessageTagContract()
	{
		LIST_NAME = "MessageTags";
		ITEM_NAME = "MessageTag";
		
		addColumn(COLUMN_TAGID, dataTypes.integer);
		addColumn(COLUMN_SERVERTAGID, dataTypes.integer);
		addColumn(COLUMN_MESSAGEID, dataTypes.integer);
		addColumn(COLUMN_SERVERMESSAGEID, dataTypes.integer);
		
		init();
		
		// Append the joined tag name column to the projection
		String[] temp = new String[PROJECTION.length + 1];
		for (int i = 0; i < PROJECTION.length; i++)
		{
			temp[i] = PROJECTION[i];
		}
		
		// Earlier entries keep their positions, so the name lands at the old PROJECTION.length.
		// NUM_JOIN_TAG_NAME = 7 is correct only while PROJECTION holds seven entries when init
		// returns.
		temp[PROJECTION.length] = COLUMN_JOIN_TAG_NAME;
		PROJECTION = temp;
	}

}
