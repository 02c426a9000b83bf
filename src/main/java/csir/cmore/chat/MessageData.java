/*
 * Static helpers that write chat-message rows through a ContentResolver. insert creates a row
 * marked for upload, and update changes one row addressed by its id.
 */
package csir.cmore.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import csir.cmore.lib.providers.ChatMessageContract;

public class MessageData {
    private static final ChatMessageContract CHAT_MESSAGE_CONTRACT = new ChatMessageContract();

    public static Uri insert(ContentResolver cr, String text, Long Id,Long userGroupId, Long userId, String displayName,Boolean notification,String timestamp,String type) {
        ContentValues values = new ContentValues();
        // The "upload" syncStatus marks the new row as a local message that is still to be sent.
        values.put("syncStatus", "upload");
        values.put("text", text);
        values.put("Id", Id);
        values.put("userGroupId", userGroupId);
        values.put("userId", userId);
        values.put("displayName", displayName);
        values.put("type", type);
        values.put("timestamp", timestamp);
        values.put("notification", notification);
        return cr.insert(CHAT_MESSAGE_CONTRACT.CONTENT_URI, values);
    }

    public static int update(ContentResolver cr, long ID, ContentValues values) {
        // Id 7 gives CONTENT_URI + "/7". With a null selection, only the id in the path picks the
        // row, and the method returns the count of rows changed.
        Uri grpUri = Uri.parse(CHAT_MESSAGE_CONTRACT.CONTENT_URI +"/"+ ID);
        return cr.update(grpUri, values, null, null);
    }
}
