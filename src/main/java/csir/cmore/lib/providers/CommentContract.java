package csir.cmore.lib.providers;

public class CommentContract extends BaseContract {

	public static final CommentContract COMMENT_CONTRACT = new CommentContract();

	public static final String COLUMN_ROOTID = "rootId";
	public static final int NUM_ROOTID = 3;

	public static final String COLUMN_SERVERROOTID = "serverRootId";
	public static final int NUM_SERVERROOTID = 4;

	public static final String COLUMN_USERNAME = "username";
	public static final int NUM_USERNAME = 5;

	public static final String COLUMN_MESSAGETYPE = "messageType";
	public static final int NUM_MESSAGETYPE = 6;
	public static final String COLUMN_DESCRIPTION = "description";
	public static final int NUM_DESCRIPTION = 7;

	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final int NUM_TIMESTAMP = 8;

	public static final String COLUMN_PICURL = "picUrl";
	public static final int NUM_PICURL = 9;

	public static final String COLUMN_MEDIAITEM = "mediaItem";
	public static final int NUM_MEDIAITEM = 10;

	public static final String COLUMN_FAILED_UPLOAD_COUNT = "failedUploadCount";
	public static final int NUM_FAILED_UPLOAD_COUNT = 11;

	public static final String COLUMN_DISPLAYNAME = "displayname";
	public static final int NUM_DISPLAYNAME = 12;

	public static final String COLUMN_USER_ID = "userId";
	public static final int NUM_USER_ID = 13;

	//Uploads new picture
	public static final String SYNC_UPLOAD_STARTED = "uploadPicture";

	/**
	 * Eleven added columns make PROJECTION fourteen long, so userId is at 13 as NUM_USER_ID says;
	 * mediaItem is text here while failedUploadCount is integer, and the NUM_ order must follow
	 * these calls. SYNC_UPLOAD_STARTED is declared with the same name and value in ChatContract
	 * and IncidentContract.
	 */
	public CommentContract() {
		LIST_NAME = "Comments";
		ITEM_NAME = "Comment";

		addColumn(COLUMN_ROOTID, dataTypes.integer);
		addColumn(COLUMN_SERVERROOTID, dataTypes.integer);
		addColumn(COLUMN_USERNAME, dataTypes.text);
		addColumn(COLUMN_MESSAGETYPE, dataTypes.text);
		addColumn(COLUMN_DESCRIPTION, dataTypes.text);
		addColumn(COLUMN_TIMESTAMP, dataTypes.text);
		addColumn(COLUMN_PICURL, dataTypes.text);
		addColumn(COLUMN_MEDIAITEM, dataTypes.text);
		addColumn(COLUMN_FAILED_UPLOAD_COUNT, dataTypes.integer);
		addColumn(COLUMN_DISPLAYNAME, dataTypes.text);
		addColumn(COLUMN_USER_ID, dataTypes.integer);

		init();

	}

}
