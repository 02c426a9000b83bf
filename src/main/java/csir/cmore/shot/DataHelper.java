/*
 * Stores reports of the "Shot" tag through a ContentResolver: inserts incidents, tags, tag fields,
 * tag values and message-tag links, and updates incidents for upload. Each insert returns the new
 * row id parsed from the last segment of the URI the resolver returns. The field-name constants
 * label the tag's fields, and AccountHelper supplies the user name.
 */
package csir.cmore.shot;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagValueContract;

public class DataHelper {

	public static final String TAG = "DataHelper";
	public static final String TAG_NAME = "Shot";
	public static final String TAG_DOMAIN_NAME = "Environmental Protection";

	public static final String FIELD_BEARING = "Bearing (degrees)";
	public static final String FIELD_SHOTS = "How many shots";
	public static final String FIELD_DISTANCE = "Distance (km)";
	public static final String FIELD_REPORTED_BY = "Reported By";

	private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
	private static final TagContract TAG_CONTRACT = new TagContract();
	private static final TagFieldContract TAG_FIELD_CONTRACT = new TagFieldContract();
	private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();
	private static final MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();

	private ContentResolver mResolver;
	private Context mContext;
	private AccountHelper mHelper;

	public DataHelper(Context context) {
		this.mContext = context;
		this.mResolver = mContext.getContentResolver();
		this.mHelper = new AccountHelper(mContext);
	}

	public String getUsername() {
		return mHelper.getUsername();
	}

	public Long insertIncident(String message) {
		ContentValues cv = new ContentValues();

		// A new incident starts with syncStatus "inserted" and is flagged local.
		cv.put("syncStatus", "inserted");
		cv.put("description", message);
		cv.put("local", true);

		Uri returned = mResolver.insert(INCIDENT_CONTRACT.CONTENT_URI, cv);

		// A returned URI ending in /42 yields 42; a non-numeric segment makes parseLong throw
		// NumberFormatException.
		return Long.parseLong(returned.getLastPathSegment());
	}

	public int updateIncident(long id, ContentValues cv) {

        // Adds syncStatus "upload" to the caller's own ContentValues, then updates only the row
        // whose id is appended to the URI.
        cv.put("syncStatus", "upload");
        Uri uri = Uri.parse(INCIDENT_CONTRACT.CONTENT_URI + "/" + id);
		return mResolver.update(uri, cv, null, null);

	}

	public Long insertTag(String name) {
		ContentValues cv = new ContentValues();

		cv.put("name", name);

		Uri returned = mResolver.insert(TAG_CONTRACT.CONTENT_URI, cv);

		return Long.parseLong(returned.getLastPathSegment());
	}

	/**
	 * The data type is stored as the enum's toString text and linked to its tag by tagId.
	 */
	public Long insertTagField(Long tagId, String name, CmoreConstants.TagFieldDataType type) {
		ContentValues cv = new ContentValues();

		cv.put("name", name);
		cv.put("dataType", type.toString());
		cv.put("tagId", tagId);

		Uri returned = mResolver.insert(TAG_FIELD_CONTRACT.CONTENT_URI, cv);

		return Long.parseLong(returned.getLastPathSegment());
	}

	/**
	 * One link row joins a tag to a message.
	 */
	public Long insertMessageTag(Long tagId, Long messageId) {
		ContentValues cv = new ContentValues();

		cv.put("tagId", tagId);
		cv.put("messageId", messageId);

		Uri returned = mResolver.insert(MESSAGE_TAG_CONTRACT.CONTENT_URI, cv);

		return Long.parseLong(returned.getLastPathSegment());
	}

	/**
	 * The caller supplies every column; the values are inserted unchanged.
	 */
	public Long insertTagValue(ContentValues cv) {
		Uri returned = mResolver.insert(TAG_VALUE_CONTRACT.CONTENT_URI, cv);

		return Long.parseLong(returned.getLastPathSegment());
	}
}
