/*
 * Syncs chat groups with the server's UserGroup API. getChats and getChat download chats as JSON
 * and pass each one through ProcessMembers, which reconciles that chat's member rows in the local
 * store. postChats, patchChats and postChatPictures push locally created or changed chats and
 * record server ids, media ids and sync status through ChatProcessor. In those upload methods a
 * NetworkSyncException marks the row as a final sync failure, and other exceptions are only
 * printed so the loop moves on to the next chat. The remaining methods open one-to-one chats,
 * create groups, acknowledge messages and delete chats.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import csir.cmore.lib.models.Chat;
import csir.cmore.lib.models.ChatUser;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.process.ChatProcessor;
import csir.cmore.lib.process.ChatUserProcessor;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActions extends NetworkUtilities {

    /**
     * Field initialisers run after the NetworkUtilities constructor, so these URLs rely on
     * mAccountHelper already being set there, and they fix the base URL at construction time.
     */
    public final String mChatUrl = mAccountHelper.getBaseUrl() + "/api/UserGroup";
    public final String mImageUrl = mAccountHelper.getBaseUrl() + "/api/Media/Attach";

    private final static String TAG = "ChatActions";

    public ChatActions(Context context) {
        super(context);
    }

    /**
     * A latestChatId of 0 fetches every chat; otherwise, for example with 42, the URL ends
     * "Minimal?$filter=id%20gt%2042" and only newer ids are returned. Members are saved to the
     * local store during the fetch, before the caller sees the chats.
     */
    public List<Chat> getChats(long latestChatId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException, RemoteException, OperationApplicationException {
        List<Chat> newChats = new ArrayList<>();
        String url = mChatUrl;

        url = url + "/GetChatGroups/Minimal";

        if(latestChatId != 0)
            url = url + "?$filter=id%20gt%20" + Long.toString(latestChatId);

        String response = httpGet(url);

        if (response != null && !response.isEmpty()) {
            JSONArray objects = new JSONArray(response);
            // go through the array backwards, skipping archived chats
            for (int i = objects.length() - 1; i >= 0; i--) {
                JSONObject jo = objects.getJSONObject(i);
                // getBoolean throws if "archived" is absent, and that exception leaves the method,
                // so the whole fetch fails.
                if (!jo.getBoolean("archived")) {
                    Chat newChat = new Chat();
                    newChat.loadJson(jo);
                    ProcessMembers(jo, newChat);
                    newChats.add(newChat);
                }
            }
        }
        return newChats;
    }

    /**
     * Fills the given chat, or a new one when it is null, from the first array element only.
     * Returns null for an empty response, an empty array, or any exception, which is printed.
     */
    public Chat getChat(long serverId, Chat chat) {
        Chat newChat = null;
        try {
            String url = mChatUrl;

            url = url + "/GetChatGroups/Minimal?$filter=id%20eq%20" + Long.toString(serverId);

            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {
                JSONArray objects = new JSONArray(response);
                if (objects.length() >= 1) {
                    if (chat == null)
                        chat = new Chat();

                    JSONObject jo = objects.getJSONObject(0);
                    chat.loadJson(jo);
                    ProcessMembers(jo, chat);
                    newChat = chat;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return newChat;
    }

    /**
     * Existing member rows are read only when the chat has a local id. Each incoming user is
     * matched by userId and taken out of that list; a match is updated in place and any other user
     * becomes a new ChatUser. All members are then saved, and the ones still left in the list are
     * deleted by local id. A missing "userId" throws JSONException to the caller.
     */
    private void ProcessMembers(JSONObject jo, Chat chat) throws JSONException, RemoteException, OperationApplicationException {
        JSONArray users = jo.isNull("users") ? null : jo.getJSONArray("users");

        if (users != null) {
            //only look up existing members if the chat is already stored locally

            List<ChatUser> existingUsers = null;
            if (chat.getId() != null)
                existingUsers = chat.getMembers(mContext);

            List<ChatUser> newUsers = new ArrayList<>();

            for (int j = 0; j < users.length(); j++) {
                JSONObject user = users.getJSONObject(j);
                Long existingId = user.getLong("userId");
                //search for and remove if found, otherwise create new user
                ChatUser member = FindEntryAndRemove(existingUsers, existingId);
                if (member == null) {
                    member = new ChatUser();
                } else {
                    // Only reached after a match, so existingUsers is non-null here.
                    Log.d("ChatAction", "Found and removed? size = " + existingUsers.size());
                }
                member.loadJson(user);
                member.setUserGroupServerId(chat.getServerId());
                member.setUserGroupId(chat.getId());
                newUsers.add(member);
                // For a chat with no local id yet, the entry for the signed-in user supplies the
                // last-read message id, which becomes the chat's acknowledged message.
                if (chat.getId() == null && mAccountHelper.getUserId() == member.getUserServerId()) { //you end up in the array of users as well
                    Long messageId = member.getLastReadMsgServerId();
                    chat.setAckMessageServerId(messageId);
                }
            }

            ChatUserProcessor p = new ChatUserProcessor(mContext);
            // Saving comes before deletion, and only the members that were not matched stay in
            // existingUsers.
            p.saveEntities(newUsers);   // save the chat members

            //delete all the users not seen in this method call
            if (existingUsers != null && !existingUsers.isEmpty()) {
                List<Long> removeIds = new ArrayList<>();
                for (ChatUser u : existingUsers) {
                    removeIds.add(u.getId());
                }

                p.removeDeleted(removeIds);
            }
        }
    }

    // Called once the member's requests went through, so later syncs of the row send no action;
    // a failed request keeps the action for the next sync of the row.
    private void clearAction(Chat chat) {
        ContentValues sent = new ContentValues();
        sent.putNull("action");
        new ChatProcessor(mContext).update(chat.getId(), sent);
    }

    /**
     * Removes the first match and returns at once, so the for-each loop never advances after the
     * list has changed. Returns null for a null or empty list or when nothing matches.
     */
    private ChatUser FindEntryAndRemove(List<ChatUser> users, Long serverId) {
        if (users == null || users.isEmpty())
            return null;

        for (ChatUser u : users) {
            if (u.getUserServerId() == serverId) {
                users.remove(u);
                return u;
            }
        }

        return null;
    }

    /**
     * Each chat either creates a group by POST or opens a one-to-one chat by GET, and the response
     * body is stored as the chat's server id. Sync status becomes "uploaded", or "change" for a
     * group that has an icon URL, so the row still counts as changed.
     */
    public void postChats(List<Chat> chats) {
        for (Chat chat : chats) {
            try {
                String postWhat = "uploaded";
                JSONObject jo = new JSONObject();
                jo.put("title", chat.getTitle());
                jo.put("groupType", chat.getChatType());
                chat.toJSONObject();

                String response = "";


                List<String> users = new ArrayList<>();

                // chatUsers is a comma-separated id list, for example "5,9" becomes ["5","9"].
                if (chat.getChatUsers() != null)
                    users = Arrays.asList(chat.getChatUsers().split(","));

                // Type "Group" with ids "3,5,8" goes to the group branch. Type "Chat", or any type
                // with exactly two ids, goes to the one-to-one branch, which takes the second id,
                // so it needs at least two entries.
                if (!chat.getChatType().equals("Chat") && users.size() != 2) {
                    //create the group chat using userIds
                    int userCount = 0;
                    JSONArray userIds = new JSONArray();
                    for (userCount = 0; userCount < users.size(); userCount++) {
                        // The ids are parsed as int; a non-numeric entry throws and is printed,
                        // and the chat is skipped.
                        userIds.put(Integer.parseInt(users.get(userCount)));
                    }

                    jo.put("userIds", userIds);
                    response = httpPost(mChatUrl, jo.toString());
                    if (chat.getIconUrl() != null) {
                        postWhat = "change";
                    }
                } else {
                    //if only single user then create user chat
                    String chatId;
                    chatId = users.get(1);
                    chatId = mChatUrl + "/OpenUserChat(" + chatId + ")";
                    response = httpGet(chatId);
                }

                // An empty response leaves the row unchanged, so it is tried again on a later
                // sync.
                if (response == null || response.isEmpty()) {
                    continue;
                }


                // The server must answer with a bare number.
                Long sid = Long.parseLong(response);

                ContentValues values = new ContentValues();
                values.put("syncStatus", postWhat);
                values.put("serverId", sid);
                ChatProcessor cp = new ChatProcessor(mContext);
                //store the server id and sync status
                cp.update(chat.getId(), values);
            } catch (NetworkSyncException e) {
                //there is a problem syncing this record to the server, mark it as a final sync failure
                ChatProcessor cp = new ChatProcessor(mContext);
                cp.handleFinalSyncException(chat.getId());
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every chat is sent by PATCH with its title, unread count, media id and timestamp. A pending
     * action is handled first: AddUser posts one request per id in chatUsers, RemoveUser sends one
     * DELETE, and Archive calls the archive endpoint.
     */
    public void patchChats(List<Chat> chats) {
        for (Chat chat : chats) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("title", chat.getTitle());
                jo.put("unread", chat.getUnread());
                jo.put("mediaItemId", chat.getIconServerId());
                jo.put("timestamp", chat.getLastActivity());

                Log.d(TAG, chat.getTitle() + " " + chat.getAction());

                List<String> users = new ArrayList<>();
                if (chat.getAction() != null) {
                    String postUrl = "";
                    if (chat.getAction().equals("AddUser")) {
                        if (chat.getChatUsers() != null) {
                            if (!chat.getChatUsers().contains(",")) {
                                users.add(chat.getChatUsers());
                            } else {
                                users = Arrays.asList(chat.getChatUsers().split(","));
                            }

                            for (int i = 0; i < users.size(); i++) {
                                // The "#" pattern prints numbers without grouping, so server id
                                // 1234 and user 56 give "(1234)/AddUser(56)" instead of "1,234".
                                postUrl = mChatUrl + MessageFormat.format("({0,number,#})/AddUser({1,number,#})", chat.getServerId(), Long.parseLong(users.get(i)));
                                httpPost(postUrl, "");
                            }
                        }
                        // Reached only after every AddUser request returned without throwing.
                        clearAction(chat);
                    } else if (chat.getAction().equals("RemoveUser")) {
                        if (chat.getChatUsers() != null) {
                            // The whole chatUsers string is used as a single id, so the size check
                            // below always passes.
                            users.add(chat.getChatUsers());

                            if (users.size() == 1) {
                                postUrl = mChatUrl + MessageFormat.format("({0,number,#})/RemoveUser({1,number,#})", chat.getServerId(), Long.parseLong(users.get(0)));
                                httpDelete(postUrl);
                                clearAction(chat);

                                // The action is cleared first and then set to Archive when the
                                // signed-in user removed themselves; in the reverse order the
                                // Archive action would be lost.
                                if (users.contains(String.valueOf(mAccountHelper.getUserId()))) {
                                    ChatProcessor cp = new ChatProcessor(mContext);
                                    ContentValues values = new ContentValues();
                                    values.put("action", "Archive");
                                    cp.update(chat.getId(), values);
                                }
                            }
                        }
                    } else if (chat.getAction().equals("Archive")) {
                        // Archiving leaves the timestamp out of the patch body.
                        jo.remove("timestamp");
                        postUrl = mChatUrl + MessageFormat.format("/Archive({0,number,#})", chat.getServerId());
                        httpGet(postUrl);
                    }
                }
                httpPatch(mChatUrl + "/" + chat.getServerId(), jo.toString());
            } catch (NetworkSyncException e) {
                //there is a problem syncing this record to the server, mark it as a final sync failure
                ChatProcessor cp = new ChatProcessor(mContext);
                cp.handleFinalSyncException(chat.getId());
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Only chats with a non-empty icon URL are handled. A null or 0 media id means the upload
     * failed, and the row is left as it is so it is tried again later. On success the media id and
     * the "uploaded" status are stored.
     */
    public void postChatPictures(List<Chat> chats) {
        for (Chat chat : chats) {
            //if the chat has an IconURL set, post the image to the server
            Long picId = null;
            if (chat.getIconUrl() != null && !chat.getIconUrl().isEmpty()) {
                try {
                    picId = postImage(chat);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (picId == null || picId == 0)
                    continue;
                //save the media item id and set the syncstatus
                ContentValues values = new ContentValues();
                values.put("mediaItemId", picId);
                values.put("syncStatus", "uploaded");
                ChatProcessor cp = new ChatProcessor(mContext);
                cp.update(chat.getId(), values);
            }
        }
    }

    /**
     * The chat needs a server id, because the image is attached to it as objectType "UserGroup".
     * The icon URL is parsed as the file Uri to upload. Returns the media id parsed from the
     * response, or null after any failure.
     */
    public Long postImage(Chat chat) throws IOException {
        ContentValues values = new ContentValues();
        values.put("objectId", chat.getServerId().toString());
        values.put("objectType", "UserGroup");
        String filePath = chat.getIconUrl();
        Uri fileUri = Uri.parse(filePath);

        try {
            String response = httpImagePost(mImageUrl, fileUri, values);
            Log.d(TAG, "ImagePostResponse: " + response);
            return Long.parseLong(response);
        } catch (NetworkSyncException e) {
            //there is a problem syncing this record to the server, mark it as a final sync failure
            ChatProcessor cp = new ChatProcessor(mContext);
            cp.handleFinalSyncException(chat.getId());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // marks the chat messages of a chat as read for the current user up to the given message id
    public boolean acknowledgeChatMessage(Long chatServerId, Long chatMessageServerId) {

        boolean success = true;
        try {
            // For example, chat 1234 and message 56 give "(1234)/ChatAcknowledge(56)". Returns
            // false only when the request threw.
            String postUrl = mChatUrl + MessageFormat.format("({0,number,#})/ChatAcknowledge({1,number,#})", chatServerId, chatMessageServerId);
            httpPost(postUrl, "");
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;

    }

    public List<Long> deleteChats(List<IdMap> chats) throws IOException {
        // The chat URL is the base for the delete requests made by deleteEntities.
        return super.deleteEntities(chats, mChatUrl);
    }

    /**
     * Returns the server id of the one-to-one chat with the contact, or null for an empty response
     * or any error.
     */
    public Long createChat(Long contactServerId) {
        try {
            String sid = null;

            String url = mChatUrl + "/OpenUserChat(" + Long.toString(contactServerId) + ")";
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {
                sid = response;
                return Long.parseLong(sid);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Posts the given body as it is and returns the new group's server id, or null for an empty
     * response or any error.
     */
    public Long createChatGroup(JSONObject data) {
        try {
            String url = mChatUrl;
            String response = httpPost(url, data.toString());

            if (response != null && !response.isEmpty()) {
                return Long.parseLong(response);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
