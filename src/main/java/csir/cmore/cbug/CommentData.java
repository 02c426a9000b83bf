/*
 * Writes comment rows through the content resolver at CommentContract's URI and leaves the server
 * side to the sync process. insert marks new rows with syncStatus "upload", delete only sets
 * syncStatus "delete" on the row, and the update helpers change columns of a single row addressed
 * by appending its id to the content URI.
 */
package csir.cmore.cbug;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import csir.cmore.lib.providers.CommentContract;

/**
 * Class for helping manage comments
 */
public class CommentData{

    public CommentData() {}

    public static int delete(ContentResolver cr, long id) {
        ContentValues values = new ContentValues();
        values.put("syncStatus", "delete");
        // The row is not removed here; only its status changes, and the result is the count the
        // provider reports as updated.
        Uri uri = Uri.parse(CommentContract.COMMENT_CONTRACT.CONTENT_URI + "/" + id);

        return cr.update(uri, values, null, null);
    }

    public static Uri insert(ContentResolver cr, String description, Long incidentId,
                             Long incidentServerId, String imagePath, String timestamp) {
        ContentValues values = new ContentValues();

        values.put("syncStatus", "upload");
        values.put("description", description);
        // rootId holds the local incident id and serverRootId the server one, and either may be
        // null because both are boxed Longs.
        values.put("rootId", incidentId);
        values.put("serverRootId", incidentServerId);
        values.put("picUrl", imagePath);
        values.put("timestamp", timestamp);

        return cr.insert(CommentContract.COMMENT_CONTRACT.CONTENT_URI, values);
    }

    public static int update(ContentResolver cr, long id, ContentValues values) {
        Uri uri = Uri.parse(CommentContract.COMMENT_CONTRACT.CONTENT_URI + "/" + id);
        return cr.update(uri, values, null, null);
    }

    public static int updatePicUrl(ContentResolver cr, Long id, String picUrl) {
        ContentValues values = new ContentValues();
        values.put("picUrl", picUrl);
        return update(cr, id, values);
    }
}
