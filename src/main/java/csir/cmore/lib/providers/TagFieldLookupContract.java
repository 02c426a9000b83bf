/*
 * Defines the TagFieldLookups table. Its rows are tied to a tag field by local and server id and
 * hold a sort order, a text value, a lookup id in local and server form, a picture url and an icon
 * id, at indexes 3 to 10.
 */
package csir.cmore.lib.providers;

public class TagFieldLookupContract extends BaseContract
{

	public static final TagFieldLookupContract TAG_FIELD_LOOKUP_CONTRACT = new TagFieldLookupContract();
	
	public static final String COLUMN_TAGFIELDID = "tagFieldId";
	public static final String COLUMN_SERVERTAGFIELDID = "serverTagFieldId";
	public static final String COLUMN_ORDER = "sortOrder";
	public static final String COLUMN_VALUE = "value";
	public static final String COLUMN_LOOKUPID = "lookupId";
	public static final String COLUMN_SERVERLOOKUPID = "serverLookupId";
	public static final String COLUMN_PICURL = "picUrl";
	public static final String COLUMN_ICONID = "iconId";
	
	
	/**
	 * Each index matches the position of its addColumn call below, starting at 3. Moving a call
	 * means renumbering these by hand.
	 */
	public static final int NUM_TAGFIELDID= 3;
	public static final int NUM_SERVERTAGFIELDID = 4;
	public static final int NUM_ORDER = 5;
	public static final int NUM_VALUE = 6;
	public static final int NUM_LOOKUPID = 7;
	public static final int NUM_SERVERLOOKUPID = 8;
	public static final int NUM_PICURL = 9;
	public static final int NUM_ICONID = 10;
	
	public TagFieldLookupContract()
	{
		LIST_NAME = "TagFieldLookups";
		ITEM_NAME = "TagFieldLookup";
		
		addColumn(COLUMN_TAGFIELDID, dataTypes.integer);
		addColumn(COLUMN_SERVERTAGFIELDID, dataTypes.integer);
		addColumn(COLUMN_ORDER, dataTypes.integer);
		addColumn(COLUMN_VALUE, dataTypes.text);
		addColumn(COLUMN_LOOKUPID, dataTypes.integer);
		addColumn(COLUMN_SERVERLOOKUPID, dataTypes.integer);
		addColumn(COLUMN_PICURL, dataTypes.text);
		addColumn(COLUMN_ICONID, dataTypes.integer);
		
		init();
	}
}
