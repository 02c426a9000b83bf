/*
 * Defines the TagDomains table: a text name, a text picture url and an integer icon id at indexes
 * 3 to 5. They are registered before init and exposed through the shared TAG_DOMAIN_CONTRACT
 * instance.
 */
package csir.cmore.lib.providers;

public class TagDomainContract extends BaseContract
{
	public static final TagDomainContract TAG_DOMAIN_CONTRACT = new TagDomainContract();
	
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PICURL = "picUrl";
	public static final String COLUMN_ICONID = "iconId";
	
	public static final int NUM_NAME = 3;
	public static final int NUM_PICURL = 4;
	public static final int NUM_ICONID = 5;

	public TagDomainContract()
	{
		LIST_NAME = "TagDomains";
		ITEM_NAME = "TagDomain";
		
		addColumn(COLUMN_NAME, dataTypes.text);
		addColumn(COLUMN_PICURL, dataTypes.text);
		addColumn(COLUMN_ICONID, dataTypes.integer);
		
		init();
	}

}
