/*
 * Defines the Resources table with nine columns: user id, message type, description, timestamp,
 * local, owning group, current state, display name and server tag id. The constructor registers
 * them in NUM_ order, 3 through 11, before calling init, and the result is exposed as one shared
 * instance.
 */
package csir.cmore.lib.providers;

public class ResourceContract extends BaseContract
{
	public static final ResourceContract RESOURCE_CONTRACT = new ResourceContract();
	
	public static final String COLUMN_USERID = "userId";
	public static final String COLUMN_MESSAGETYPE = "messageType";
	public static final String COLUMN_DESCRIPTION= "description";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_LOCAL = "local";
	/**
	 * The stored name is "ownerGroupId", not "groupId", unlike the group columns in
	 * TagShortContract.
	 */
	public static final String COLUMN_GROUPID = "ownerGroupId";
	public static final String COLUMN_CURRENT_STATE = "currentState";
	public static final String COLUMN_DISPLAYNAME = "displayName";
	public static final String COLUMN_SERVER_TAG_ID = "serverTagId";
	
	public static final int NUM_USERID = 3;
	public static final int NUM_MESSAGETYPE = 4;
	public static final int NUM_DESCRIPTION = 5;
	public static final int NUM_TIMESTAMP= 6;
	public static final int NUM_LOCAL = 7;
	public static final int NUM_GROUPID = 8;
	public static final int NUM_CURRENT_STATE = 9;
	public static final int NUM_DISPLAYNAME = 10;
	public static final int NUM_SERVER_TAG_ID = 11;
	
	
	/**
	 * The NUM_ constants are hard-coded numbers. Adding, removing or moving an addColumn call here
	 * means renumbering them by hand.
	 */
	public ResourceContract()
	{
		LIST_NAME = "Resources";
		ITEM_NAME = "Resource";
		
		addColumn(COLUMN_USERID, dataTypes.integer);
		addColumn(COLUMN_MESSAGETYPE, dataTypes.text);
		addColumn(COLUMN_DESCRIPTION, dataTypes.text);
		addColumn(COLUMN_TIMESTAMP, dataTypes.text);
		addColumn(COLUMN_LOCAL, dataTypes.integer);
		addColumn(COLUMN_GROUPID, dataTypes.integer);
		addColumn(COLUMN_CURRENT_STATE, dataTypes.integer);
		addColumn(COLUMN_DISPLAYNAME, dataTypes.text);
		addColumn(COLUMN_SERVER_TAG_ID, dataTypes.integer);

		init();
	}

}
