/*
 * Reads chat, member, message and user rows through the content resolver and turns them into
 * display values, unread flags and bundles, alongside a title-case formatter, a connectivity check
 * and a no-connection toast. The constructor stores its context in a static field, so every
 * instance shares the last context given, and the query methods need a Helper to exist before they
 * run. getChatBundleFromDb gathers chat columns through getChatValue and getFromDb, then adds
 * unread state from hasUnread and getLastReadId. hasUnread builds on getLastReceivedMessageId,
 * which filters the result of getNewMessages by the user's own last-read id.
 */
package csir.cmore.chat;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.providers.BaseContract;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.ChatMessageContract;
import csir.cmore.lib.providers.ChatUserContract;
import csir.cmore.lib.providers.UserContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Helper {

    /**
     * The query methods use these instances' CONTENT_URI directly, while getFromDb picks its
     * contract from the map below by name.
     */
    private static final ChatContract CHAT_CONTRACT = new ChatContract();
    private static final ChatUserContract CHAT_USER_CONTRACT= new ChatUserContract();
    private static final UserContract USER_CONTRACT= new UserContract();
    private static final ChatMessageContract CHAT_MESSAGE_CONTRACT= new ChatMessageContract();
    /**
     * Static, so one value is shared by all instances; every method other than getFromDb,
     * toTitleCase and isConnected reads it, either directly or through getChatValue.
     */
    public static Context mContext;
    public static final String TYPE_USER_CHAT = "Chat";
    /**
     * Keys are lower-case table names, and getFromDb lower-cases its argument before the lookup,
     * so "Chat" and "chat" reach the same contract.
     */
    private static final Map<String, BaseContract> contracts = new HashMap<String, BaseContract>();

static {
    contracts.put("chat", new ChatContract());
    contracts.put("chatmessage", new ChatMessageContract());
    contracts.put("user", new UserContract());
    contracts.put("chatuser", new ChatUserContract());
}

    /**
     * Writing through this still sets the static field, so the newest Helper's context replaces
     * the one every other instance sees.
     */
    public Helper(Context context) {
        this.mContext = context;
    }
    /**
     * Builds the selection "field = ?" with arg as the bound values and reads column 0 of the
     * first row only, or returns null when there is no row. For example, ("chat", {"title"},
     * "_id", {"5"}) returns the title of local chat row 5. The field name is concatenated into the
     * SQL, while the values are bound.
     */
    public String getFromDb(String contract, String[] project, String field, String[] arg, Context ctx) {
        String result = null;
        String where = field + " = ?";
        BaseContract base = contracts.get(contract.toLowerCase());
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(
                    base.CONTENT_URI,
                    project,
                    where,
                    arg,
                    null);

            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getString(0);
            }

        } finally {
            // The finally block closes the cursor even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Chat columns are looked up by the local row id rootId, but the unread and last-read values
     * are looked up by the server id serverId. Each column costs a separate query.
     */
    public Bundle getChatBundleFromDb(Long rootId, Long serverId){
        Bundle bundle = new Bundle();

        // A missing admin id is stored as 0. A present one is fetched a second time so it can be
        // parsed.
        bundle.putLong("groupAdminUserId", getChatValue(rootId, "groupAdminUserId") == null ? 0 : Long.parseLong(getChatValue(rootId,"groupAdminUserId")));
        bundle.putString("title", getChatValue(rootId,"title"));
        bundle.putString("created", getChatValue(rootId,"created"));
        bundle.putString("thumbFilePath", getChatValue(rootId,"thumbFilePath"));
        bundle.putString("groupType", getChatValue(rootId,"groupType"));
        // This field has no null default: Integer.parseInt throws NumberFormatException when the
        // column is null or is not a number.
        bundle.putInt("unread", Integer.parseInt(getChatValue(rootId,"unread")));
        bundle.putString("timestamp", getChatValue(rootId,"timestamp"));
        Long mUserId = new AccountHelper(Helper.mContext).getUserId();
        bundle.putBoolean("newMessages", hasUnread(serverId, mUserId));
        // Passing true selects the current user's own member row, so lastRead is that user's read
        // position.
        bundle.putLong("lastRead", getLastReadId( serverId, mUserId, true));
        return bundle;
    }

    /**
     * Reads one column of the chat row whose local _id equals id, through getFromDb with the
     * shared context.
     */
    public String getChatValue(Long id,String colname) {
        return getFromDb("chat", new String[]{colname}, "_id", new String[]{id.toString()}, mContext);
    }

    /**
     * Upper-cases the first character of each word, where words are split by space characters, and
     * leaves every other character as it is. For example, "hello  wORLD" becomes "Hello  WORLD",
     * and an empty string returns empty. The flag starts true so that the first character is
     * capitalised.
     */
    public String toTitleCase(String str) {

        StringBuilder sb = new StringBuilder();
        boolean nextTitleCase = true;

        for (char c : str.toCharArray()) {
            if (Character.isSpaceChar(c)) {
                nextTitleCase = true;
            } else if (nextTitleCase) {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            }

            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * With opposite true, the query matches the member row of the given user; with false, it
     * matches every other member of the group. Every matching row is read and the last one wins,
     * with no sort order. The result is 0 when nothing matches.
     */
    public Long getLastReadId(Long serverId, Long userId, Boolean opposite) {
        Long result = 0L;
        String where = "serverUserGroupId= ? AND userId = ? ";
        if (!opposite)
            where = "serverUserGroupId= ? AND userId <> ? ";
        String[] project = {"lastChatMessageId"};
        String[] ar = {serverId.toString(), userId.toString()};
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    CHAT_USER_CONTRACT.CONTENT_URI,
                    project,
                    where,
                    ar,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result = cursor.getLong(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Collects the titles of all chats whose type is "Chat", then the fullName values of member
     * rows whose userId equals dispname. It returns true when any title equals any of those names;
     * for example, a chat titled "Ann Lee" and a member row with fullName "Ann Lee" give true.
     */
    public boolean exists(String dispname) {
        HashSet<String> resultSet1 = new HashSet<String>();
        HashSet<String> resultSet2 = new HashSet<String>();

        String whereTable1 = "groupType= ?";
        String[] wherefieldTable1 = {TYPE_USER_CHAT};
        String[] projTable1 = {"title"};

        Cursor cursorTable1 = null;
        try {
            cursorTable1 = mContext.getContentResolver().query(
                    CHAT_CONTRACT.CONTENT_URI,
                    projTable1,
                    whereTable1,
                    wherefieldTable1,
                    null);

            if (cursorTable1 != null) {
                while (cursorTable1.moveToNext()) {
                    resultSet1.add(cursorTable1.getString(0));
                }
            }
        } finally {
            if (cursorTable1 != null)
                cursorTable1.close();
        }

        String whereTable2 = "userId= ?";
        String[] wherefieldTable2 = {dispname};
        String[] projTable2 = {"fullName"};
        Cursor cursorTable2 = null;
        try {
            cursorTable2 = mContext.getContentResolver().query(
                    CHAT_USER_CONTRACT.CONTENT_URI,
                    projTable2,
                    whereTable2,
                    wherefieldTable2,
                    null);

            if (cursorTable2 != null) {
                while (cursorTable2.moveToNext()) {
                    resultSet2.add(cursorTable2.getString(0));
                }
            }
        } finally {
            if (cursorTable2 != null)
                cursorTable2.close();
        }
        // Keeps only the titles that also appear among the names. HashSet allows null, so a null
        // on both sides counts as a match.
        resultSet1.retainAll(resultSet2);
        return resultSet1.size() > 0;
    }

    /**
     * Returns the local _id of the member row for this group and user, using the first row if
     * there are several, or null when there is none.
     */
    public Long getMemberId(Long servId, Long userId) {
        Long result = null;
        String[] project={"_id"};
        String whereData = "serverUserGroupId= ? AND userId = ? ";
        String[] args = {servId.toString(), userId.toString()};
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    CHAT_USER_CONTRACT.CONTENT_URI,
                    project,
                    whereData,
                    args,
                    null);

            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Maps a local message _id to its serverId, or to 0 when the row or the value is missing. A
     * non-numeric value makes parseLong throw.
     */
    public Long getServerId(Long localId) {
        Long result = 0L;
        String[] project={"serverId"};
        String localstring = getFromDb("chatmessage",project,"_id",new String[]{localId.toString()},mContext);
        if(localstring!=null)
            result = Long.parseLong(localstring);

        return result;
    }

    /**
     * Uses the user's own last-read id as the threshold. It returns the last id in cursor order,
     * which is not necessarily the largest, or null when no newer message from others exists.
     */
    public Long getLastReceivedMessageId(Long rootId, Long userId) {
        Long result = null;
        ArrayList<String> newMessagesId = getNewMessages(rootId,userId,getLastReadId(rootId, userId, true));
        if(newMessagesId.size()>0)
            result=Long.parseLong(newMessagesId.get(newMessagesId.size()-1));

        return result;
    }

    /**
     * Lists the serverIds of messages in group rootId that other users sent after
     * lastChatMessageId. A null threshold returns an empty list without running a query.
     */
    public ArrayList<String> getNewMessages(Long rootId, Long userId, Long lastChatMessageId) {
        ArrayList<String> result = new ArrayList<String>();
        if (lastChatMessageId != null) {
            String[] project={"serverId"};
            String whereData = "userGroupId= ? AND userId <> ? AND serverId > ?";
            String[] args = {rootId.toString(), userId.toString(),lastChatMessageId.toString()};
            Cursor cursor = null;

            try {
                cursor = mContext.getContentResolver().query(
                        CHAT_MESSAGE_CONTRACT.CONTENT_URI,
                        project,
                        whereData,
                        args,
                        null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        result.add(cursor.getString(0));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }
    /**
     * Matches on both the local _id and the Id column. When chatMsgId is non-null, users must also
     * be non-null, because its toString is called.
     */
    public String getMessage(Long users ,Long chatMsgId){
        String message=null;
        if(chatMsgId!=null) {
            String[] project={"text"};
            String whereData = "_id= ? AND Id = ? ";
            String[] args = {chatMsgId.toString(),users.toString()};
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(
                        CHAT_MESSAGE_CONTRACT.CONTENT_URI,
                        project,
                        whereData,
                        args,
                        null);

                if (cursor != null && cursor.moveToNext()) {
                    message=cursor.getString(0);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return message;
    }

    /**
     * Looks in the member table first and returns that fullName whenever a row exists. Only when
     * no row exists does it fall back to the user table, which it matches on serverId rather than
     * userId.
     */
    public String getFullName(Long userId){
        String displayname=null;
        if(userId!=null) {
            // a chat member row is used even when its name is empty
            boolean found=false;
            String [] proj={"fullName"};
            String whereData ="userId= ?";
            String[] whereArgs = {userId.toString()};
            Cursor cursor = null;

            try {
                cursor = mContext.getContentResolver().query(
                        CHAT_USER_CONTRACT.CONTENT_URI,
                        proj,
                        whereData,
                        whereArgs,
                        null);
                if (cursor != null && cursor.moveToNext()) {
                    displayname=cursor.getString(0);
                    found=true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
            if(!found){
                String [] proj2={"firstName","lastName","username"};
                String whereData2 ="serverId= ?";
                String[] whereArgs2 = {userId.toString()};
                Cursor cursor2 = null;

                try {
                    cursor2 = mContext.getContentResolver().query(
                            USER_CONTRACT.CONTENT_URI,
                            proj2,
                            whereData2,
                            whereArgs2,
                            null);
                    if (cursor2 != null && cursor2.moveToNext()) {
                        // String concatenation turns a null name part into the text "null".
                        displayname=cursor2.getString(0)+" "+cursor2.getString(1);
                        // So a missing first or last name falls back to the username. A real name
                        // that contains "null" does the same.
                        if(displayname.contains("null"))
                            displayname=cursor2.getString(2);
                    }
                } finally {
                    if (cursor2 != null) {
                        cursor2.close();
                    }
                }
            }
        }
        return displayname;
    }

    /**
     * Returns true when the chat row's unread column is above 0, or when a received message is
     * newer than the read position. For example, with unread 0, last read 40 and others' messages
     * 41 and 42, the newest received id is 42, which is greater than 40, so the result is true.
     * With no member row, the last read is 0, the comparison is skipped and only the unread column
     * counts.
     */
    public boolean hasUnread(Long groupId, Long mUserId){
        long member  = 0L;
        boolean hasMessage=false;
        String[] projgROUPS = {"unread"};
        String wherefield = "serverId = ?";
        String[] wherearg = {groupId.toString()};
        Cursor membersCursor = null;
        try {
            membersCursor = mContext.getContentResolver().query(
                    CHAT_CONTRACT.CONTENT_URI,
                    projgROUPS,
                    wherefield,
                    wherearg,
                    null);
            if (membersCursor != null && membersCursor.moveToNext()) {
                    member = membersCursor.getInt(0);

            }
        } finally {
            if (membersCursor != null) {
                membersCursor.close();
            }
        }

        // Each call repeats its query, so this line runs up to four provider queries.
        if(getLastReceivedMessageId(groupId, mUserId)!=null && getLastReadId(groupId,mUserId,true)>0){
            if(getLastReceivedMessageId(groupId, mUserId)>getLastReadId(groupId,mUserId,true)){
                hasMessage=true;
            }
            else{
                hasMessage=false;
            }
        }
        return hasMessage || member>0;
    }

    /**
     * The parameter hides the static field. The method returns true only when a network whose type
     * name is WIFI or MOBILE is connected; other types are ignored.
     */
    public boolean isConnected(Context mContext){
        ConnectivityManager cm = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Shows the toast on the shared static context, so a Helper must have been constructed first.
     */
    public void alertNoConnection(){
        Toast toast = Toast.makeText(mContext,"No internet connection detected", Toast.LENGTH_SHORT);
        toast.show();
    }
}
