/*
 * Static helpers that write comment rows through a ContentResolver to the URI from
 * CommentContract, addressing a single row by appending "/" and its id. delete does not remove the
 * row: it updates syncStatus to "delete". New rows start with syncStatus "uploadInBetterNetwork".
 */
package csir.cmore.saw;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import csir.cmore.lib.providers.CommentContract;

public class CommentData {

    /**
     * Created once and used only to read CONTENT_URI.
     */
    private static final CommentContract COMMENT_CONTRACT = new CommentContract();

    public static int delete(ContentResolver cr, long id) {
        ContentValues values = new ContentValues();
        values.put("syncStatus", "delete");

        // For id 42 this addresses CONTENT_URI + "/42"; the return value is the provider's count
        // of updated rows.
        Uri uri = Uri.parse(COMMENT_CONTRACT.CONTENT_URI + "/" + id);
        return cr.update(uri, values, null, null);
    }

    public static Uri insert(ContentResolver cr, String description, Long incidentId, Long incidentServerId, String imagePath, String timestamp) {
        ContentValues values = new ContentValues();
        values.put("syncStatus", "uploadInBetterNetwork");
        values.put("description", description);
        values.put("rootId", incidentId);
        values.put("serverRootId", incidentServerId);
        values.put("picUrl", imagePath);
        values.put("timestamp", timestamp);

        // Returns the URI the provider gives the new row.
        return cr.insert(COMMENT_CONTRACT.CONTENT_URI, values);
    }

    public static int update(ContentResolver cr, long id, ContentValues values) {
        Uri uri = Uri.parse(COMMENT_CONTRACT.CONTENT_URI + "/" + id);
        return cr.update(uri, values, null, null);
    }

    public static int updatePicUrl(ContentResolver cr, Long id, String picUrl) {
        // -1 marks a null id, distinct from 0, which means the update matched no row.
        int result = -1;
        if (id != null) {
            ContentValues values = new ContentValues();
            values.put("picUrl", picUrl);

            result = update(cr, id, values);
        }
        return result;
    }

}
