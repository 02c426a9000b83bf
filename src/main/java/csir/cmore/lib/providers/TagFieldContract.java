/*
 * Defines the TagFields table. Each field points to its tag by local and server id and carries a
 * name, data type, picture url, icon id, hint, sort order, and an accepted tag given by local and
 * server id. That makes ten columns at indexes 3 to 12, added in NUM_ order before init.
 */
package csir.cmore.lib.providers;

public class TagFieldContract extends BaseContract
{
	public static final TagFieldContract TAG_FIELD_CONTRACT = new TagFieldContract();
	
	public static final String COLUMN_TAGID = "tagId";
	public static final String COLUMN_SERVERTAGID = "serverTagId";
	
	public static final String COLUMN_NAME = "name";
	/**
	 * dataType is registered as text, not integer, so field types are held as strings.
	 */
	public static final String COLUMN_DATATYPE = "dataType";
	public static final String COLUMN_PICURL = "picUrl";
	public static final String COLUMN_ICONID = "iconId";
	public static final String COLUMN_HINT = "hint";
	public static final String COLUMN_ORDER = "sortOrder";
	/**
	 * These stored names end in a capital "ID", unlike "tagId" above. The server variant also puts
	 * its prefix first: "serverAcceptedTagID".
	 */
	public static final String COLUMN_ACCEPTED_TAG_ID = "acceptedTagID";
	public static final String COLUMN_ACCEPTED_SERVER_TAG_ID = "serverAcceptedTagID";
	
	public static final int NUM_TAGID = 3;
	public static final int NUM_SERVERTAGID = 4;
	public static final int NUM_NAME = 5;
	public static final int NUM_DATATYPE = 6;
	public static final int NUM_PICURL = 7;
	public static final int NUM_ICONID = 8;
	public static final int NUM_HINT = 9;
	public static final int NUM_ORDER = 10;
	public static final int NUM_ACCEPTED_TAG_ID = 11;
	public static final int NUM_ACCEPTED_SERVER_TAG_ID = 12;

	public TagFieldContract()
	{
		LIST_NAME = "TagFields";
		ITEM_NAME = "TagField";
		
		addColumn(COLUMN_TAGID, dataTypes.integer);
		addColumn(COLUMN_SERVERTAGID, dataTypes.integer);
		addColumn(COLUMN_NAME, dataTypes.text);
		addColumn(COLUMN_DATATYPE, dataTypes.text);
		addColumn(COLUMN_PICURL, dataTypes.text);
		addColumn(COLUMN_ICONID, dataTypes.integer);
		addColumn(COLUMN_HINT, dataTypes.text);
		addColumn(COLUMN_ORDER, dataTypes.integer);
		addColumn(COLUMN_ACCEPTED_TAG_ID, dataTypes.integer);
		addColumn(COLUMN_ACCEPTED_SERVER_TAG_ID, dataTypes.integer);
		
		init();
	}

}
