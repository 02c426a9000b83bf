/*
 * Defines the Users table with fourteen columns: username, first and last names, display name,
 * last activity date, a picture path, organisation id and name, icon id, status, info, email,
 * cellphone and current gallery id. They sit at indexes 3 to 16 in the order they are added. The
 * shared USER_CONTRACT instance is created when the class loads, and the constructor calls init
 * only after every column is registered.
 */
package csir.cmore.lib.providers;

public class UserContract extends BaseContract
{
	public static final UserContract USER_CONTRACT = new UserContract();
	
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_FIRSTNAME = "firstName";
	public static final String COLUMN_LASTNAME = "lastName";
	public static final String COLUMN_DISPLAYNAME = "displayName";
	public static final String COLUMN_LASTACTIVITY = "lastActivityDate";
	/**
	 * Several stored names differ from their constants. This one is "thumbFilePath", and the
	 * organisation columns use the "organisation" spelling while the constants say ORGANIZATION.
	 */
	public static final String COLUMN_DISPLAYPICURL = "thumbFilePath";
	public static final String COLUMN_ORGANIZATIONID = "organisationId";
	public static final String COLUMN_ORGANIZATION = "organisation";
	public static final String COLUMN_ICONID = "iconId";
	public static final String COLUMN_STATUS = "status";
	/**
	 * This column is stored as "info", and the cellphone column as "cell". Raw query strings must
	 * use those short names.
	 */
	public static final String COLUMN_INFORMATION = "info";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_CELLPHONE = "cell";
	public static final String COLUMN_GALLERY_ID = "currentGalleryId";
	
	public static final int NUM_USERNAME = 3;
	public static final int NUM_FIRSTNAME = 4;
	public static final int NUM_LASTNAME = 5;
	public static final int NUM_DISPLAYNAME = 6;
	public static final int NUM_LASTACTIVITY = 7;
	public static final int NUM_DISPLAYPICURL=8;
	public static final int NUM_ORGANIZATIONID = 9;
	public static final int NUM_ORGANIZATION = 10;

	public static final int NUM_ICONID = 11;
	public static final int NUM_STATUS = 12;
	public static final int NUM_INFORMATION = 13;
	public static final int NUM_EMAIL = 14;
	public static final int NUM_CELLPHONE = 15;
	public static final int NUM_GALLERY_ID = 16;

	
	
	public UserContract()
	{
		LIST_NAME = "Users";
		ITEM_NAME = "User";
		
		addColumn(COLUMN_USERNAME, dataTypes.text);
		addColumn(COLUMN_FIRSTNAME, dataTypes.text);
		addColumn(COLUMN_LASTNAME, dataTypes.text);
		addColumn(COLUMN_DISPLAYNAME, dataTypes.text);
		addColumn(COLUMN_LASTACTIVITY, dataTypes.text);
		addColumn(COLUMN_DISPLAYPICURL, dataTypes.text);
		addColumn(COLUMN_ORGANIZATIONID, dataTypes.integer);
		addColumn(COLUMN_ORGANIZATION, dataTypes.text);
		addColumn(COLUMN_ICONID, dataTypes.integer);
		addColumn(COLUMN_STATUS, dataTypes.text);
		addColumn(COLUMN_INFORMATION, dataTypes.text);
		addColumn(COLUMN_EMAIL, dataTypes.text);
		addColumn(COLUMN_CELLPHONE, dataTypes.text);
		addColumn(COLUMN_GALLERY_ID, dataTypes.integer);

		init();
	}

}
