package csir.cmore.lib.providers;

public class IncidentContract extends BaseContract {

	/**
	 * Built when the class initialises; the constants below are compile-time constants, so the
	 * constructor reads their values even though they are declared later.
	 */
	public static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();

	public static final String COLUMN_REFERENCEMESSAGEID =
			"referenceMessageId";
	public static final int NUM_REFERENCEMESSAGEID = 3;

	public static final String COLUMN_USERID = "userId";
	public static final int NUM_USERID = 4;

	public static final String COLUMN_MESSAGETYPE = "messageType";
	public static final int NUM_MESSAGETYPE = 5;

	public static final String COLUMN_DESCRIPTION = "description";
	public static final int NUM_DESCRIPTION = 6;

	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final int NUM_TIMESTAMP = 7;

	public static final String COLUMN_PICURL = "picUrl";
	public static final int NUM_PICURL = 8;

	public static final String COLUMN_GEOMETRY = "geometry";
	public static final int NUM_GEOMETRY = 9;

	public static final String COLUMN_LATITUDE = "latitude";
	public static final int NUM_LATITUDE = 10;

	public static final String COLUMN_LONGITUDE = "longitude";
	public static final int NUM_LONGITUDE = 11;

	public static final String COLUMN_ALTITUDE = "altitude";
	public static final int NUM_ALTITUDE = 12;

	public static final String COLUMN_ACCURACY = "accuracy";
	public static final int NUM_ACCURACY = 13;

	public static final String COLUMN_LOCAL = "local";
	public static final int NUM_LOCAL = 14;

	public static final String COLUMN_GROUPID = "ownerGroupId";
	public static final int NUM_GROUPID = 15;

	public static final String COLUMN_COMMENTCOUNT = "commentCount";
	public static final int NUM_COMMENTCOUNT = 16;

	public static final String COLUMN_CURRENT_STATE = "currentState";
	public static final int NUM_CURRENT_STATE = 17;

	public static final String COLUMN_DISPLAYNAME = "displayName";
	public static final int NUM_DISPLAYNAME = 18;
	
	public static final String COLUMN_NEAREST_TOWN = "nearestTown";
	public static final int NUM_NEAREST_TOWN = 19;

	//Uploads new picture
	public static final String SYNC_UPLOAD_STARTED = "uploadPicture";

	/**
	 * Like SYNC_UPLOAD_STARTED, which ChatContract and CommentContract also declare with the same
	 * value, this string is kept in the subclass rather than among the base SYNC_ constants.
	 */
	public static final String SYNC_DISCARD = "discardIncident";

	/**
	 * The addColumn calls must stay in NUM_ order: each call takes the next PROJECTION slot, so
	 * referenceMessageId lands at 3 and each later column one higher.
	 */
	public IncidentContract() {
		LIST_NAME = "Incidents";
		ITEM_NAME = "Incident";

		// referenceMessageId of the incident message
		addColumn(COLUMN_REFERENCEMESSAGEID, dataTypes.integer);
		// The userID of the user that created the incident
		addColumn(COLUMN_USERID, dataTypes.integer);

		// The message type
		addColumn(COLUMN_MESSAGETYPE, dataTypes.text);

		// The description of the incident
		addColumn(COLUMN_DESCRIPTION, dataTypes.text);

		// The timestamp when the incident was created
		addColumn(COLUMN_TIMESTAMP, dataTypes.text);

		// The picture url of the incident
		addColumn(COLUMN_PICURL, dataTypes.text);

		// A geometry string
		addColumn(COLUMN_GEOMETRY, dataTypes.text);

		// Latitude
		addColumn(COLUMN_LATITUDE, dataTypes.real);
		// Longitude
		addColumn(COLUMN_LONGITUDE, dataTypes.real);
		// Altitude
		addColumn(COLUMN_ALTITUDE, dataTypes.integer);

		//accuracy
		addColumn(COLUMN_ACCURACY, dataTypes.real);
		//local status
		addColumn(COLUMN_LOCAL, dataTypes.integer);

		// ownerGroupId, commentCount and currentState are integer columns at 15, 16 and 17; in
		// IssueMessageContract the names currentState and commentCount are only projection
		// entries, not table columns.
		addColumn(COLUMN_GROUPID, dataTypes.integer);

		addColumn(COLUMN_COMMENTCOUNT, dataTypes.integer);
		addColumn(COLUMN_CURRENT_STATE, dataTypes.integer);
		//displayName
		addColumn(COLUMN_DISPLAYNAME, dataTypes.text);
		//nearestTown
		addColumn(COLUMN_NEAREST_TOWN, dataTypes.text);

		// init must come after every addColumn call, since it sizes PROJECTION and builds the
		// create statement from the columns registered so far.
		init();

	}

}
