/*
 * Defines the TagShorts table, which pairs a tag with a group and a parent tag, each given as a
 * local and a server id. That makes six integer columns at indexes 3 to 8, built once as
 * TAG_SHORT_CONTRACT when the class loads.
 */
package csir.cmore.lib.providers;

public class TagShortContract extends BaseContract
{
	public static final TagShortContract TAG_SHORT_CONTRACT = new TagShortContract();
	
	public static final String COLUMN_TAGID = "tagId";
	public static final String COLUMN_SERVERTAGID = "serverTagId";
	
	public static final String COLUMN_GROUPID = "groupId";
	public static final String COLUMN_SERVERGROUPID = "serverGroupId";
	
	/**
	 * The local parent column is stored as "parentId", while its server counterpart is
	 * "serverParentTagId".
	 */
	public static final String COLUMN_PARENTTAGID = "parentId";
	public static final String COLUMN_SERVERPARENTTAGID = "serverParentTagId";
	
	
	public static final int NUM_TAGID = 3;
	public static final int NUM_SERVERTAGID = 4;
	
	public static final int NUM_GROUPID = 5;
	public static final int NUM_SERVERGROUPID = 6;
	
	public static final int NUM_PARENTTAGID = 7;
	public static final int NUM_SERVERPARENTTAGID = 8;
	
	
	public TagShortContract()
	{
		LIST_NAME = "TagShorts";
		ITEM_NAME = "TagShort";
		
		addColumn(COLUMN_TAGID, dataTypes.integer);
		addColumn(COLUMN_SERVERTAGID, dataTypes.integer);
		
		addColumn(COLUMN_GROUPID, dataTypes.integer);
		addColumn(COLUMN_SERVERGROUPID, dataTypes.integer);
		
		addColumn(COLUMN_PARENTTAGID, dataTypes.integer);
		addColumn(COLUMN_SERVERPARENTTAGID, dataTypes.integer);
		
		init();
	}

}
