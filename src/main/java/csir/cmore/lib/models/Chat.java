package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.ChatUserContract;
import csir.cmore.lib.support.ISO8601;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat (the server's user group): a one-to-one "Chat", a "GroupChat" or a "UserGroup". Besides
 * the server's fields it keeps the local summary shown in the chat list: last message, its state,
 * the unread count and the newest message id still to acknowledge.
 */
public class Chat extends BaseCmoreEntity {
    private static final String TAG = "Chat";

    private String mTitle;
    private String mChatType;
    private String mLastActivity;
    private String mLastMessage;
    private String mIconUrl;
    private String mChatUsers;
    private String mLastMessageState;
    private Integer mUnread = 0;
    private Long mAckChatMessageServerId = 0L;
    private String mAction;
    private Long mIconServerId;
    private Long mAdminServerId;
    private String mCreated;
    private Long mLastMessageId;

    public String getTitle() {
        return mTitle;
    }

    public String getChatType() {
        return mChatType;
    }

    public String getLastActivity() {
        return mLastActivity;
    }

    public String getLastMessage() {
        return mLastMessage;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    /**
     * Comma-separated user server ids, set locally for a chat to create or a user to add or remove.
     */
    public String getChatUsers() {
        return mChatUsers;
    }

    public String getAction() {
        return mAction;
    }

    public Long getIconServerId() {
        return mIconServerId;
    }

    public Long getAdminServerId() {
        return mAdminServerId;
    }

    public String getCreated() {
        return mCreated;
    }

    /**
     * Local id of the last message.
     */
    public Long getLastMessageId() {
        return mLastMessageId;
    }

    public Integer getUnread() {
        return mUnread;
    }

    public void increaseUnread() {
        mUnread++;
    }

    public void clearUnread() {
        mUnread = 0;
    }

    public Long getAckChatMessageServerId() {
        return mAckChatMessageServerId;
    }

    public void setAckMessageServerId(Long ackChatMessageServerId) {
        mAckChatMessageServerId = ackChatMessageServerId;
    }

    public boolean hasAckMessageServerId() {
        return mAckChatMessageServerId != null && mAckChatMessageServerId > 0;
    }

    public void clearAckMessageServerId() {
        mAckChatMessageServerId = 0L;
    }

    public void setLastChatMessage(ChatMessage message) {
        mLastMessage = message.getText();
        mLastActivity = message.getTimestamp();
        mLastMessageState = message.getStatus();
        mLastMessageId = message.getId();
    }

    /**
     * The stored members of this chat, matched on its local id.
     */
    public List<ChatUser> getMembers(Context context) {
        List<ChatUser> members = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(
                ChatUserContract.CHAT_USER_CONTRACT.CONTENT_URI,
                ChatUserContract.CHAT_USER_CONTRACT.PROJECTION,
                "userGroupId = ?",
                new String[]{mId.toString()},
                null
        );
        try {
            while (c.moveToNext()) {
                ChatUser member = new ChatUser();
                member.loadEntity(c);
                members.add(member);
            }
        } finally {
            if (c != null)
                c.close();
        }

        return members;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("title", getTitle());
        values.put("groupType", getChatType());
        values.put("timestamp", getLastActivity());
        values.put("lastChat", getLastMessage());
        values.put("thumbFilePath", getIconUrl());
        values.put("chatUsers", getChatUsers());
        values.put("lastMessageState", mLastMessageState);
        values.put("unread", getUnread());
        values.put("ackChatMessageId", getAckChatMessageServerId());
        values.put("action", getAction());
        values.put("mediaItemId", getIconServerId());
        values.put("groupAdminUserId", getAdminServerId());
        values.put("created", getCreated());
        values.put("lastMessageId", getLastMessageId());

        return values;
    }

    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        mTitle = cursor.getString(3);
        mChatType = cursor.getString(4);
        mLastActivity = cursor.getString(5);
        mLastMessage = cursor.getString(6);
        mIconUrl = cursor.getString(7);
        mChatUsers = cursor.getString(8);
        mLastMessageState = cursor.getString(9);
        mUnread = cursor.getInt(10);
        mAckChatMessageServerId = cursor.getLong(11);
        mAction = cursor.getString(12);
        mIconServerId = cursor.getLong(13);
        mAdminServerId = cursor.getLong(14);
        mCreated = cursor.getString(15);
        mLastMessageId = cursor.getLong(18);
    }

    /**
     * Reads a chat of the UserGroup API. Its "users" and "archived" are handled by ChatActions.
     */
    @Override
    public void loadJson(JSONObject json) throws JSONException {
        mServerId = json.isNull("id") ? null : json.getLong("id");
        if (mServerId == null)
            throw new JSONException("JSON chat missing required 'id' field");

        mTitle = json.isNull("title") ? null : json.getString("title");
        mChatType = json.isNull("groupType") ? null : json.getString("groupType");
        mLastActivity = toLocalDate(json.isNull("timestamp") ? null : json.getString("timestamp"));
        mCreated = toLocalDate(json.isNull("created") ? null : json.getString("created"));
        mIconServerId = json.isNull("mediaItemId") ? null : json.getLong("mediaItemId");
        mAdminServerId = json.isNull("groupAdminUserId") ? null : json.getLong("groupAdminUserId");
    }

    /**
     * Server ISO-8601 to the local DATE_FORMAT; null or empty gives null, and a string that does
     * not parse is kept as it is.
     */
    static String toLocalDate(String isoDate) {
        if (TextUtils.isEmpty(isoDate))
            return null;
        try {
            return new SimpleDateFormat(DATE_FORMAT).format(ISO8601.toCalendar(isoDate).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            return isoDate;
        }
    }
}
