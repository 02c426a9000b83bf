/*
 * Defines the Tags table: name, local and server tag domain ids, picture url, icon id, sort order
 * and a restricted column. They sit at indexes 3 to 9 in the order they are added, and restricted
 * is stored as an integer.
 */
package csir.cmore.lib.providers;

public class TagContract extends BaseContract
{
	public static final TagContract TAG_CONTRACT = new TagContract();
	
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_TAGDOMAINID = "tagDomainId";
	public static final String COLUMN_SERVERTAGDOMAINID = "serverTagDomainId";
	public static final String COLUMN_PICURL = "picUrl";
	public static final String COLUMN_ICONID = "iconId";
	
	/**
	 * The column is stored as "sortOrder", so its name differs from the constant. Queries should
	 * be built from the constant, not from the word "order".
	 */
	public static final String COLUMN_ORDER = "sortOrder";
	public static final String COLUMN_RESTRICTED = "restricted";
	public static final int NUM_NAME = 3;
	public static final int NUM_TAGDOMAINID = 4;
	public static final int NUM_SERVERTAGDOMAINID = 5;
	public static final int NUM_PICURL = 6;
	public static final int NUM_ICONID = 7;
	
	public static final int NUM_ORDER = 8;
	public static final int NUM_RESTRICTED = 9;

	public TagContract()
	{
		LIST_NAME = "Tags";
		ITEM_NAME = "Tag";
		
		addColumn(COLUMN_NAME, dataTypes.text);
		addColumn(COLUMN_TAGDOMAINID, dataTypes.integer);
		addColumn(COLUMN_SERVERTAGDOMAINID, dataTypes.integer);
		addColumn(COLUMN_PICURL, dataTypes.text);
		addColumn(COLUMN_ICONID, dataTypes.integer);
		addColumn(COLUMN_ORDER, dataTypes.integer);
		addColumn(COLUMN_RESTRICTED, dataTypes.integer);
		
		init();
	}

}
