/*
 * Writes SOS-related rows (incidents, tags, tag fields, message-tag links and tag values) through
 * the context's content resolver, one insert or update per method. Each insert returns the new row
 * id, parsed from the last path segment of the URI the provider returns. Incidents start with sync
 * status "inserted" and the local flag set, and an update switches the status to "upload". The
 * account name is read through AccountHelper.
 */
package csir.cmore.sync.sos;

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

public class SOSDataHelper {
    public static final String TAG = "SOSDataHelper";

    private Context mContext;

    private ContentResolver mResolver;
    private AccountHelper mHelper;

    public static final String TAG_DOMAIN_NAME = "System";
    public static final String TAG_NAME = "SOS";

    /**
     * These contract instances are shared by all helpers, and only their CONTENT_URI is read here.
     */
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    private static final TagContract TAG_CONTRACT = new TagContract();
    private static final TagFieldContract TAG_FIELD_CONTRACT = new TagFieldContract();
    private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();
    private static final MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();

    public SOSDataHelper(Context context) {
        this.mContext = context;
        this.mResolver = mContext.getContentResolver();
        mHelper = new AccountHelper(mContext);
    }

    public String getUsername() {
        return mHelper.getUsername();
    }

    /**
     * Relies on the provider returning a URI whose last segment is the numeric id, so a returned
     * URI ending in "/42" gives 42.
     */
    public Long insertIncident(String description) {
        ContentValues values = new ContentValues();

        values.put("syncStatus", "inserted");
        values.put("description", description);
        values.put("local", true);

        Uri newUri = mResolver.insert(INCIDENT_CONTRACT.CONTENT_URI, values);

        return Long.parseLong(newUri.getLastPathSegment());
    }

    /**
     * Adds syncStatus "upload" to the caller's own ContentValues, replacing any status it set. For
     * id 7 the target is CONTENT_URI + "/7", with no selection, and the return value is the count
     * of rows updated.
     */
    public int updateIncident(long id, ContentValues values) {
        values.put("syncStatus", "upload");

        Uri uri = Uri.parse(INCIDENT_CONTRACT.CONTENT_URI + "/" + id);
        return mResolver.update(uri, values, null,null);
    }

    public Long insertTag(String tagName) {
        ContentValues values = new ContentValues();

        values.put("name", tagName);

        Uri newUri = mResolver.insert(TAG_CONTRACT.CONTENT_URI, values);

        return Long.parseLong(newUri.getLastPathSegment());
    }

    /**
     * The data type is stored as the enum constant's toString text.
     */
    public Long insertTagField(Long tagId, String fieldName, CmoreConstants.TagFieldDataType dataType) {
        ContentValues values = new ContentValues();

        values.put("name", fieldName);
        values.put("dataType", dataType.toString());
        values.put("tagId", tagId);

        Uri newUri = mResolver.insert(TAG_FIELD_CONTRACT.CONTENT_URI, values);

        return Long.parseLong(newUri.getLastPathSegment());
    }

    public Long insertMessageTag(Long tagId, Long messageId) {
        ContentValues values = new ContentValues();

        values.put("tagId", tagId);
        values.put("messageId", messageId);

        Uri newUri = mResolver.insert(MESSAGE_TAG_CONTRACT.CONTENT_URI, values);

        return Long.parseLong(newUri.getLastPathSegment());
    }

    /**
     * The caller supplies every column, and nothing is added here.
     */
    public Long insertTagValue(ContentValues values) {
        Uri newUri = mResolver.insert(TAG_VALUE_CONTRACT.CONTENT_URI, values);
        return Long.parseLong(newUri.getLastPathSegment());
    }
}
