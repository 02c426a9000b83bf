/*
 * Defines the TagValues table, where each row stores a text value for one tag field on one message
 * tag. Both the field and the message tag are referenced by local and server id, at indexes 3 to
 * 7, and the shared TAG_VALUE_CONTRACT is built at class load.
 */
package csir.cmore.lib.providers;

public class TagValueContract extends BaseContract
{

	public static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();
	
	public static final String COLUMN_TAGFIELDID = "tagFieldId";
	public static final String COLUMN_SERVERTAGFIELDID = "serverTagFieldId";
	public static final String COLUMN_MESSAGETAGID = "messageTagId";
	public static final String COLUMN_SERVERMESSAGETAGID = "serverMessageTagId";
	/**
	 * value is the only text column here; it is added last, at index 7.
	 */
	public static final String COLUMN_VALUE = "value";
	
	public static final int NUM_TAGFIELDID= 3;
	public static final int NUM_SERVERTAGFIELDID = 4;
	public static final int NUM_MESSAGETAGID = 5;
	public static final int NUM_SERVERMESSAGETAGID = 6;
	public static final int NUM_VALUE = 7;
	
	public TagValueContract()
	{
		LIST_NAME = "TagValues";
		ITEM_NAME = "TagValue";
		
		addColumn(COLUMN_TAGFIELDID, dataTypes.integer);
		addColumn(COLUMN_SERVERTAGFIELDID, dataTypes.integer);
		addColumn(COLUMN_MESSAGETAGID, dataTypes.integer);
		addColumn(COLUMN_SERVERMESSAGETAGID, dataTypes.integer);
		addColumn(COLUMN_VALUE, dataTypes.text);
		
		init();
	}
}
