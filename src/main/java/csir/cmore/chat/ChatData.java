/*
 * Static helpers for reading and writing chat, chat-member, user and message data through the
 * ContentResolver, plus sync and network calls. Chat rows and member rows are addressed as
 * CONTENT_URI plus "/" plus the row id. The icon update and the signal post run on AsyncTask
 * background threads. syncRequired checks whether any of four tables is still empty.
 */
package csir.cmore.chat;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Chat;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.providers.BaseContract;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.ChatMessageContract;
import csir.cmore.lib.providers.ChatUserContract;
import csir.cmore.lib.providers.UserContract;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatData {
    private static final ChatContract CHAT_CONTRACT = new ChatContract();
    private static final ChatUserContract CHAT_USER_CONTRACT = new ChatUserContract();
    private static String TAG = "ChatData";

    public static void syncNow(Context context) {
        AccountHelper ah = new AccountHelper(context);
        syncNow(ah.getAccount());
    }

    public static void syncNow(Account account) {
        // Skips the request when a sync for the chat authority is already pending, so repeated
        // calls do not queue duplicates.
        if (!ContentResolver.isSyncPending(account, CHAT_CONTRACT.AUTHORITY)) {
            Bundle params = new Bundle();
            ContentResolver.requestSync(account, CHAT_CONTRACT.AUTHORITY, params);
        }
    }

    /**
     * Returns the number of rows the provider reports as deleted for that chat id.
     */
    public static int deleteLocal(ContentResolver cr, long id) {
        Uri uri = Uri.parse(CHAT_CONTRACT.CONTENT_URI + "/" + id);
        return cr.delete(uri, null, null);
    }

    /**
     * Creates a local chat row flagged with syncStatus "inserted" and returns the new row's URI,
     * or whatever the provider returns.
     */
    public static Uri insert(ContentResolver cr, String chatName) {
        ContentValues values = new ContentValues();
        values.put("syncStatus", "inserted");
        values.put("title", chatName);
        return cr.insert(CHAT_CONTRACT.CONTENT_URI, values);
    }

    public static int update(ContentResolver cr, long localId, ContentValues cv) {
        Uri uri = Uri.parse(CHAT_CONTRACT.CONTENT_URI + "/" + localId);
        return cr.update(uri, cv, null, null);
    }

    /**
     * Only runs when the chat has a non-zero icon id; it stores a 70 by 70 cropped image URL as
     * the row's thumbFilePath rather than fetching the image.
     */
    private static void downloadIcon(Chat model, Context context) {
        Long mediaItemId = model.getIconServerId();
        if (mediaItemId != null && mediaItemId != 0) {
            String url = new NetworkUtilities(context).getImageUrl(mediaItemId, 70, 70, "Crop");
            model.setIconUrl(url);
            ContentValues values = new ContentValues();
            values.put("thumbFilePath", model.getIconUrl());
            Uri uri = Uri.parse(CHAT_CONTRACT.CONTENT_URI + "/" + model.getId());
            ContentResolver cr = context.getContentResolver();
            cr.update(uri, values, null, null);
        }
    }

    /**
     * Passes model and context as task parameters so downloadIcon, which needs no result, runs off
     * the main thread.
     */
    public static void downloadIconAsync(Chat model, Context context) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                downloadIcon((Chat) params[0], (Context) params[1]);
                return null;
            }
        }.execute(model, context);
    }

    /**
     * Returns true when any of the chat, message, user or chat-user tables has no rows or cannot
     * be queried.
     */
    public static boolean syncRequired(Context context) {
        ArrayList<BaseContract> contracts = new ArrayList<>();
        contracts.add(new ChatContract());
        contracts.add(new ChatMessageContract());
        contracts.add(new UserContract());
        contracts.add(new ChatUserContract());

        ArrayList<Boolean> results = new ArrayList<>();
        for (int j = 0; j < contracts.size(); j++) {
            String[] projection = new String[]{"_id"};
            Cursor c = context.getContentResolver().query(contracts.get(j).CONTENT_URI,
                    projection,
                    null, null, null);
            // Only empty or failed queries add an entry, so results holds false values alone; e.g.
            // if only the user table is empty, results is [false] and the method returns true,
            // while four full tables leave it empty and return false.
            if (c == null || c.getCount() == 0) {
                results.add(false);
            }
            if (c != null)
                c.close();
        }
        return results.contains(false);
    }

    /**
     * The tableId parameter is stored as userId and serverId as serverUserGroupId, linking the
     * user to both the server and local ids of the chat.
     */
    public static Uri insertMember(ContentResolver cr, String name, Long tableId,
                                   Long serverId, Long userGroupId, Long lastChatMessageId) {
        ContentValues values = new ContentValues();
        values.put("fullName", name);
        values.put("userId", tableId);
        values.put("serverUserGroupId", serverId);
        values.put("userGroupId", userGroupId);
        values.put("lastChatMessageId", lastChatMessageId);
        return cr.insert(CHAT_USER_CONTRACT.CONTENT_URI, values);
    }

    public static int deleteMember(ContentResolver cr, long id) {
        Uri uri = Uri.parse(CHAT_USER_CONTRACT.CONTENT_URI + "/" + id);
        return cr.delete(uri, null, null);
    }

    public static int updateMember(ContentResolver cr, long id, ContentValues cv) {
        Uri uri = Uri.parse(CHAT_USER_CONTRACT.CONTENT_URI + "/" + id);
        return cr.update(uri, cv, null, null);
    }

    public static void sendSignal(String url, JSONObject data, Context context) {
        AccountHelper accountHelper = new AccountHelper(context);
        // The url argument is both the last path segment of the endpoint and the switch key below.
        final String rtcUrl = accountHelper.getBaseUrl() + "/api/Sys/Signal/SessionEvent/" + url;
        final NetworkUtilities nu = new NetworkUtilities(context);
        final JSONObject message = new JSONObject();
        JSONObject payload = new JSONObject();

        try {
            // Only "Notify" adds the caller, action, target -1 and data fields; any other value
            // sends just type and sessionId.
            switch (url) {
                case "Notify":
                    payload.put("caller", String.valueOf(accountHelper.getUserId()));
                    message.put("action", data.getString("action"));
                    message.put("target", -1);
                    message.put("data", payload);
                    break;
            }
            message.put("type", "Conference");
            message.put("sessionId", data.getString("sessionId"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The POST runs on a background task; failures are printed and no result reaches the
        // caller.
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                try {
                    nu.httpPost(rtcUrl, message.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }
}
