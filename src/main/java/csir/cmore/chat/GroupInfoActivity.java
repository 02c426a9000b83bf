/*
 * Shows the details of one chat group and lets the user rename it, change its icon, message or
 * remove members, add users, or leave the group. onCreate reads the group's values from the
 * launching intent's extras and loads the member list from the chat-user and user content
 * providers. Title and icon edits stay in fields until onDiscard compares them with the stored
 * chat row and, if the user confirms, writes them back with syncStatus "change" and starts a sync.
 * Most actions start MessageListActivity or AddUserActivity and then finish this activity. A
 * receiver is registered for "CreatedChat" broadcasts from onCreate until onDestroy, and it opens
 * the chat named in each broadcast.
 */
package csir.cmore.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.chat.Models.User;
import csir.cmore.chat.Models.UserList;
import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Chat;
import csir.cmore.lib.network.ChatActions;
import csir.cmore.lib.process.ChatProcessor;
import csir.cmore.lib.providers.ChatUserContract;
import csir.cmore.lib.providers.UserContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.TimeAgo;
import csir.cmore.sync.R;
import csir.cmore.sync.support.PendingDialog;
import csir.cmore.sync.support.PhotoHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GroupInfoActivity extends Activity
{
    /**
     * Current title, which may have been edited; onDiscard compares it with mOriginalTitle to
     * decide whether to ask about applying changes.
     */
    private String mTitle;
    private String mCreated;
    private String mIconUrl;
    /**
     * Filled only in onDiscard from the stored chat row; onBack passes it on as "thumbFilePath".
     */
    private String mOriginalIconPath;
    private String mAffiliation;
    private ImageView groupIcon;
    private TextView groupName;
    private TextView groupMembersCount;
    private TextView groupCreated;
    private TextView groupType;
    private EditText editTitle;
    private ImageButton editButton;
    private ListView listView;
    private UserList members;
    private static final String TAG = "GroupInfoActivity";
    private static final String TYPE_GROUPCHAT = "GroupChat";
    private static final String TYPE_CHAT = "Chat";
    private static final String TYPE_USERGROUP = "UserGroup";
    private Context mContext;
    /**
     * 0 while the title is only displayed, 1 while the EditText is shown; editTitle switches
     * between the two.
     */
    private int mEditMode;
    private ContentResolver mResolver;
    /**
     * Local row id and server id of the group, both from the intent; the server id keys the member
     * query and the onDiscard lookups, and the local id keys the row updates.
     */
    private Long mLocalId;
    private Long mServerId;
    /**
     * Path of the most recently picked or captured image; a cancelled picker result resets it to
     * null.
     */
    private String mImagePath;
    public static final int CHAT_REQUEST_CODE = 1;
    private static final String PHOTO_URI_STATE = "GroupInfoActivity.photoUri";
    private static final int ATTACH_IMAGE_ACTIVITY_REQUEST_CODE = 2;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 3;
    private String mOriginalTitle;
    private Long mGroupAdmin;
    private Helper helper;
    /**
     * Set in onCreate by comparing the group admin id with the signed-in account's id; it decides
     * the member options and the admin-only menu entries.
     */
    private Boolean isAdmin;
    private AccountHelper ah;
    /**
     * URI of a pending camera capture, kept so onSaveInstanceState can store it if the activity is
     * recreated before the result arrives; onCreate uses it briefly for the initial icon and then
     * clears it.
     */
    private Uri cameraPicUri = null;
    private Bitmap photo;
    /**
     * Starts at 200 for the first icon load in onCreate and is then replaced by the screen width
     * minus 44, e.g. 1080 becomes 1036.
     */
    private int mPicWidth = 200;
    private String mChatType;
    /**
     * Progress dialog shown while a direct chat is being created; it is dismissed on failure, on
     * success, or by ChatReceiver.
     */
    private PendingDialog wait = new PendingDialog();
    private static final ChatUserContract CHAT_USER_CONTRACT = new ChatUserContract();
    private static final UserContract USER_CONTRACT = new UserContract();
    /**
     * Matches the "CreatedChat" broadcasts that ChatReceiver handles.
     */
    public IntentFilter mAction = new IntentFilter("CreatedChat");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        groupIcon = (ImageView) findViewById(R.id.info_groupIcon);
        groupName = (TextView) findViewById(R.id.info_groupTitle);
        groupMembersCount = (TextView) findViewById(R.id.num_participants);
        groupCreated = (TextView) findViewById(R.id.created);
        groupType = (TextView) findViewById(R.id.grouptype);
        editTitle = (EditText) findViewById(R.id.edit_groupTitle);
        editButton = (ImageButton) findViewById(R.id.edit_button);
        groupIcon.setOnClickListener(addIcon_OnClick);
        editButton.setOnClickListener(editButton_OnClick);
        mContext = this;
        mResolver = getContentResolver();
        ah = new AccountHelper(mContext);
        members = new UserList();
        helper = new Helper(mContext);
        mEditMode = 0;
        Intent intent = getIntent();
        // The launching intent must carry extras, because getExtras() is called on them directly;
        // a missing long key yields 0.
        mLocalId = intent.getExtras().getLong("_id");
        mServerId = intent.getExtras().getLong("serverId");
        mTitle = intent.getExtras().getString("title");
        mGroupAdmin = intent.getExtras().getLong("groupAdminUserId");
        mCreated = intent.getExtras().getString("created");
        mIconUrl = intent.getExtras().getString("thumbFilePath");
        mChatType = intent.getExtras().getString("groupType");
        groupName.setText(mTitle);
        setTitle(mTitle);
        if (mCreated != null) {
            try {
                // The creation time is parsed without a time zone, so the device's default zone
                // applies. If parsing fails the stack trace is printed and the "Created" text is
                // left unset.
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(mCreated);
                String created = TimeAgo.getTimeAgo(date, mContext);
                groupCreated.setText("Created " + created);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if(mIconUrl != null) {
            // Decoded at the initial width of 200, because mPicWidth is only widened further down.
            // The URI is then cleared so onSaveInstanceState does not keep it as a pending camera
            // capture.
            cameraPicUri = Uri.parse(mIconUrl);
            photo = BitmapHelper.readBitmap(cameraPicUri,mPicWidth);
            groupIcon.setImageBitmap(photo);
            cameraPicUri = null;
        }else{
            groupIcon.setImageResource(R.drawable.group_icon);
        }
        // The "groupType" extra must be present, because equals is called on mChatType here, in
        // the icon click handler and in the options menu.
        if (mChatType.equals(TYPE_USERGROUP)) {
            groupType.setVisibility(View.VISIBLE);
        }
        // This width applies to icons read later, from gallery or camera results and on state
        // restore.
        mPicWidth = BitmapHelper.getScreenWidth(mContext)-44;
        // The members are loaded before the adapter is built, because the adapter's constructor
        // takes members.values(); the count shown below comes from the same list.
        populateUserList(mServerId);
        listView = (ListView) findViewById(R.id.memberlist);
        listView.setAdapter(new UserListAdapter());
        groupMembersCount.setText("(" + members.size() + ")");
        if(mGroupAdmin != null) {
            isAdmin = mGroupAdmin.equals(ah.getUserId());
        }
        // Tapping a row opens the action dialog for any member except the signed-in user, whose
        // own row does nothing.
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                if(!members.get(position).getUserId().equals(ah.getUserId())) {
                    viewMemberActions(members.get(position).getUserId());
                }
            }
        };
        listView.setOnItemClickListener(listener);
        // Registered for the whole life of the activity; onDestroy makes the matching unregister
        // call.
        mChatReciever = new ChatReceiver();
        registerReceiver(mChatReciever, mAction);
    }

    /**
     * Each click switches editTitle between its editing and committing steps.
     */
    private View.OnClickListener editButton_OnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            editTitle();
            Log.d(TAG, "done editing");
        }
    };
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mChatReciever);
    }
    /**
     * Icons of UserGroup chats cannot be changed here, so a tap on the icon does nothing for them.
     */
    private View.OnClickListener addIcon_OnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(!mChatType.equals(TYPE_USERGROUP)) {
                final CharSequence[] options = {"Take Photo", "Pick from Gallery", "Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                builder.setTitle("Add Photo!");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Options are matched by their label text, so changing a label in the
                        // array also needs the comparison here changed.
                        if (options[item].equals("Pick from Gallery")) {
                            callGallery();
                        } else if (options[item].equals("Take Photo")) {
                            callCamera();
                        } else if (options[item].equals("Cancel")) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            }
        }
    };
    /**
     * Asks any content provider for an image; the result comes back through onActivityResult under
     * ATTACH_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void callGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, ATTACH_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * PhotoHandler starts the camera and returns the target path. It is kept as a URI so the
     * CAPTURE case in onActivityResult can read it and so it can survive recreation.
     */
    private void callCamera() {
        mImagePath = PhotoHandler.callCameraIntent(this, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        cameraPicUri = Uri.parse(mImagePath);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only a pending camera URI is saved; when none is set nothing is added to the bundle.
        super.onSaveInstanceState(savedInstanceState);
        if (cameraPicUri != null) {
            savedInstanceState.putString(PHOTO_URI_STATE, cameraPicUri.toString());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After recreation the saved URI is restored and its bitmap is shown at the current
        // mPicWidth.
        if (savedInstanceState.containsKey(PHOTO_URI_STATE)) {
            cameraPicUri = Uri.parse(savedInstanceState.getString(PHOTO_URI_STATE));
            photo = BitmapHelper.readBitmap(cameraPicUri,mPicWidth);
            groupIcon.setImageBitmap(photo);
        }
    }
    /** Populate the list of users that are members of the current group
     * @param groupId the groupId of the group
     */
    private void populateUserList(Long groupId) {
        // Reads one row per member from the chat-user provider, filtered by group id, and then
        // makes two more user-provider queries for each member, so n members cost 1 + 2n queries.
        // The column indexes 0, 1 and 2 follow the order of this projection.
        String[] projection = {"userId", "fullName", "lastActivity"};
        String selection = "serverUserGroupId= ?";
        String[] selectionArgs = {groupId.toString()};
        Cursor c = null;
        try {
            c = mResolver.query(CHAT_USER_CONTRACT.CONTENT_URI,
                    projection, selection, selectionArgs, null);
            if (c != null) {
                while (c.moveToNext()) {
                    members.add(new User(c.getLong(0), c.getString(1), c.getString(2), getMemberAffiliation(c.getLong(0)), getMemberIconUrl(c.getLong(0))));
                }
            }
        }finally{
            if (c != null) {
                c.close();
            }
        }
    }

     /**
     * Get's the group member's affiliation from the database
     * @param userId the userId of the group member 
     */
    private String getMemberAffiliation(Long userId) {
        // Returns the organisation from the first user row whose serverId matches, or null when
        // the cursor is null or empty. The early return still runs the finally block, so the
        // cursor is closed.
        String[] projection = {"organisation"};
        String selection = "serverId= ?";
        String[] selectionArgs = {userId.toString()};
        Cursor c = null;
        try {
            c = mResolver.query(USER_CONTRACT.CONTENT_URI,
                    projection, selection, selectionArgs, null);
            if (c != null) {
                while (c.moveToNext()) {
                    return c.getString(0);
                }
            }
        }finally{
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

     /**
     * Get's the group member's icon from the database
     * @param userId the userId of the group member 
     */
    private String getMemberIconUrl(Long userId) {
        // Works like getMemberAffiliation but reads thumbFilePath; null means the row falls back
        // to the default user icon.
        String[] projection = {"thumbFilePath"};
        String selection = "serverId= ?";
        String[] selectionArgs = {userId.toString()};
        Cursor c = null;
        try {
            c = mResolver.query(USER_CONTRACT.CONTENT_URI,
                    projection, selection, selectionArgs, null);
            if (c != null) {
                while (c.moveToNext()) {
                    return c.getString(0);
                }
            }
        }finally{
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

     /**
     * Display actions available to the user on this page
     * @param userId the userId of the group member 
     */  
    public void viewMemberActions(final Long userId) {
        // The position of each option becomes the item index passed to onAction: 0 means message
        // and 1 means remove. Only admins get the second option, so the array order must match the
        // switch cases there.
        final String userName = members.getFullName(userId);
        final CharSequence[] userOptions = {"Message " + userName};
        final CharSequence[] adminOptions = {"Message " + userName, "Remove " + userName};
        final CharSequence[] sequences = isAdmin ? adminOptions : userOptions;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setCancelable(true).setItems(sequences, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        onAction(userId, userName, item);
                    }
                }
                );
           AlertDialog alertDialog = alertDialogBuilder.create();
           alertDialog.show();
    }
    /**
    * Handles the action specified 
    * @param userId the userId of the group member
    * @param userName the fullname of the group member
    * @param item the action choosen by the user
    */
    public void onAction(final Long userId, String userName, int item) {
        // Built once and used by both cases; each case fills in its own extras before starting
        // MessageListActivity.
        Intent intent = new Intent(mContext, MessageListActivity.class);
        String title = userName;
        String status = TYPE_CHAT;
        switch (item) {
            case 0:
                // When helper.exists reports nothing for this user id, the user is asked to
                // confirm a new chat and the case breaks here. The lookup code below runs only for
                // an existing chat.
                if(!helper.exists(userId.toString())) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                    alertDialogBuilder.setTitle("Create new chat");
                    alertDialogBuilder.setMessage("A new chat will be created with the user choosen").setCancelable(false).setPositiveButton("yes",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            wait.show(getFragmentManager(), "done");
                            // createChat runs off the UI thread. Any exception is caught, a toast
                            // is posted back to the UI thread, and the null serverId is passed to
                            // onPostExecute.
                            new AsyncTask<Void, Void, Long>(){
                                @Override
                                protected  Long doInBackground(Void... voids) {
                                    ChatActions chatActions = new ChatActions(mContext);
                                    Long serverId = null;
                                    try {
                                        serverId = chatActions.createChat(userId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext, "Failed to connect to the server", Toast.LENGTH_SHORT).show();
                                                wait.dismiss();
                                            }
                                        });
                                    }
                                    return serverId;
                                }
                                @Override
                                protected void onPostExecute(Long result) {
                                    // A sync is started whatever the outcome; a null result
                                    // dismisses the dialog and shows a failure toast.
                                    ChatData.syncNow(mContext);
                                    if (result == null) {
                                        wait.dismiss();
                                        Toast.makeText(mContext, "Failed to connect to server...", Toast.LENGTH_SHORT).show();
                                    } else {
                                        ChatProcessor chatProcessor = new ChatProcessor(mContext);
                                        // The chat opens at once only if the new server id is
                                        // already in local storage. Otherwise the progress dialog
                                        // stays up until ChatReceiver handles the "CreatedChat"
                                        // broadcast; the "attempting" toast shows in both
                                        // branches.
                                        Chat chat = chatProcessor.findByServerId(result);
                                        if (chat != null) {
                                            Intent chatIntent = new Intent(mContext, MessageListActivity.class);
                                            chatIntent.putExtra("serverId", result);
                                            wait.dismiss();
                                            startActivity(chatIntent);
                                            finish();
                                        }
                                        Toast.makeText(mContext, "attempting to contact server...",  Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }.execute();
                        }
                    }).setNegativeButton("No",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
                }
                // For an existing chat the local _id is found by a chat title equal to the
                // member's full name, and then the serverId is read by that _id. Long.parseLong
                // needs both lookups to return numeric text.
                Long localId = Long.parseLong(helper.getFromDb(
                        "chat"
                        ,new String[]{"_id"}
                        ,"title"
                        ,new String[]{title}
                        ,mContext));
                intent.putExtra("_id", localId);
                Long serverId = Long.parseLong(helper.getFromDb(
                        "chat"
                        ,new String[]{"serverId"}
                        ,"_id"
                        ,new String[]{localId.toString()}
                        ,mContext));
                intent.putExtra("serverId", serverId);
                intent.putExtra("title", title);
                intent.putExtra("groupType", status);
                startActivity(intent);
                finish();
                break;
            // Removing a member needs a network connection; without one only a toast is shown.
            case 1:
                if(!helper.isConnected(mContext)){
                    Toast.makeText(mContext, "No internet connection detected", Toast.LENGTH_SHORT).show();
                    break;
                }
                title = mTitle;
                status = TYPE_GROUPCHAT;
                intent.putExtra("_id", mLocalId);
                intent.putExtra("serverId", mServerId);
                intent.putExtra("created", mCreated);
                // A list holding just the removed user's id, sent on so MessageListActivity gets
                // it under "removedUsers".
                ArrayList<String> removedUsers = new ArrayList<String>(){{add(userId.toString());}};
                intent.putExtra("removedUsers", removedUsers);
                // The member's row for this group is deleted locally before the group's message
                // list opens.
                ChatData.deleteMember(mResolver, helper.getMemberId(mServerId, userId));
                intent.putExtra("title", title);
                intent.putExtra("groupType", status);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
    /**
    * Handles the result from an activity called from this activity
    * @param resultCode status of mActivity called
    * @param requestCode the request code to mActivity
    * @param data the data sent back from mActivity
    */
    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results change the icon; a cancelled picker clears mImagePath, and other
        // result codes are ignored.
        if (resultCode == RESULT_OK) {
            Uri picUri = null;
            String [] filePathColumn;
            switch (requestCode) {
                case ATTACH_IMAGE_ACTIVITY_REQUEST_CODE:
                    Uri selectedImage = data.getData();
                    filePathColumn = new String[]{MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    mImagePath = "file://"+ cursor.getString(columnIndex);
                    cursor.close();
                    picUri = Uri.parse(mImagePath);
                    break;
                case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                    // The camera writes to the URI recorded in callCamera, or to the one restored
                    // after recreation.
                    picUri = cameraPicUri;
                    mImagePath = picUri.toString();
                    break;
                default:
                    break;
            }
            // Setting mIconUrl is the only way the icon edit reaches onDiscard, which treats a
            // non-null value that differs from the stored path as a change.
            if (mImagePath != null) {
                ImageView display = (ImageView) findViewById(R.id.info_groupIcon);
                display.setVisibility(View.VISIBLE);
                photo = BitmapHelper.readBitmap(picUri,mPicWidth);
                display.setImageBitmap(photo);
                mIconUrl = mImagePath;
            }
        } else if (resultCode == RESULT_CANCELED) {
            mImagePath = null;
        }
    }
    /**
    * Method run when the back/arrow icon is clicked
    * @param view the icon clicked
    * A dialog alert is displayed if there are changes on this activity to apply them to the server 
    */
    public void onDiscard(View view) {
        // Both stored values are read again by serverId so edits are compared with the current
        // row; the chat row must exist with a title, since equals is called on mOriginalTitle.
        mOriginalIconPath = helper.getFromDb(
                "chat"
                ,new String[]{"thumbFilePath"}
                ,"serverId"
                ,new String[]{mServerId.toString()}, mContext);
        mOriginalTitle = helper.getFromDb(
                "chat"
                ,new String[]{"title"}
                ,"serverId"
                ,new String[]{mServerId.toString()}, mContext);
        // Because && binds tighter than ||, a changed title alone opens the dialog. For example,
        // with mIconUrl null and the title renamed from "A" to "B", the first test fails and the
        // right side of || is true.
        if (mIconUrl == null && mOriginalTitle.equals(mTitle)){
            onBack();
        }else if(mIconUrl != null && !mOriginalIconPath.equals(mIconUrl) || !mOriginalTitle.equals(mTitle)){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Apply changes");
            alertDialogBuilder.setMessage("Group info has been updated, do you want to apply the changes?").setCancelable(false).setPositiveButton("Apply",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    // Title and icon are written to the local row marked "change", then a sync is
                    // started; onBack still sends the values read above, not the ones just
                    // applied.
                    ContentValues values = new ContentValues();
                    values.put("syncStatus", "change");
                    values.put("thumbFilePath", mIconUrl);
                    values.put("title", mTitle);
                    ChatData.update(mResolver, mLocalId, values);
                    ChatData.syncNow(mContext);
                    onBack();
                }
            }).setNegativeButton("Discard",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    onBack();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }else{
            onBack();
        }
    }
    /**
    * Method run when the back button is clicked
    * Sends back data to the MessageListActivity
    */
    public void onBack(){
        // Reopens MessageListActivity with the group's values, always typed as a group chat, and
        // finishes this activity.
        Intent intent = new Intent(mContext, MessageListActivity.class);
        intent.putExtra("serverId", mServerId);
        intent.putExtra("title", mOriginalTitle);
        intent.putExtra("thumbFilePath", mOriginalIconPath);
        intent.putExtra("groupType", TYPE_GROUPCHAT);
        intent.putExtra("created", mCreated);
        intent.putExtra("groupAdminUserId", mGroupAdmin);
        intent.putExtra("_id", mLocalId);
        startActivity(intent);
        finish();
    }
    @Override
    public void onBackPressed(){
        // Back goes through onDiscard so unapplied edits get the apply-or-discard prompt.
        onDiscard(null);
    }
    /**
    * Create Menu for the list of actions available to this activity
    * @param menu the Menu to be created
    *@return true/false to display the menu
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_info, menu);
        // The add-user item and the edit button are shown only to the group admin, and never for
        // UserGroup chats; exit is shown only for GroupChat.
        if (isAdmin && !mChatType.equals(TYPE_USERGROUP)) {
            menu.findItem(R.id.action_add_user).setVisible(true);
            editButton.setVisibility(View.VISIBLE);
        }
        if(mChatType.equals(TYPE_GROUPCHAT)){
            menu.findItem(R.id.action_exit).setVisible(true);
        }else {
            menu.findItem(R.id.action_exit).setVisible(false);
        }
        return true;
    }
    /**
    * Handles action clicked from the Menu
    * @param menuItem the action clicked
    * menu click listener
    * @return true/false to display the menu
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Adding users and leaving the group both need a connection; the up arrow goes through the
        // same discard check as back.
        switch (menuItem.getItemId()) {
            case R.id.action_add_user:
                if(!helper.isConnected(mContext)){
                    helper.alertNoConnection();
                    break;
                }
                addUser();
                break;
            case R.id.action_exit:
                if(!helper.isConnected(mContext)){
                    helper.alertNoConnection();
                    break;
                }
                exitGroup();
                break;
            case android.R.id.home:
                onDiscard(null);
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    /**
    * Handles action to add new user to the group
    */
    public void addUser() {
        // Passes the group's ids and current title to AddUserActivity and finishes; title or icon
        // edits that were not applied are not saved.
        Intent intent = new Intent(mContext, AddUserActivity.class);
        intent.putExtra("serverId", mServerId);
        intent.putExtra("_id", mLocalId);
        intent.putExtra("title", mTitle);
        startActivity(intent);
        finish();
    }
    /**Handles the visibility of the keyboard*/
    public void hideSoftKeyboard() {
        // Without a focused view there is no window token, so the keyboard is left alone.
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
    /**Handles the edit group name button clicked*/
    public void editTitle(){
        // The first click shows the EditText and switches the button to the apply icon. The second
        // click commits only non-empty text to mTitle; empty text keeps edit mode on.
        if(mEditMode == 0) {
            groupName.setVisibility(View.INVISIBLE);
            editTitle.setVisibility(View.VISIBLE);
            editTitle.setHint("Type new name..");
            editButton.setImageResource(R.drawable.apply);
            editTitle.requestFocus();
            mEditMode = 1;
        }else{
            if(!TextUtils.isEmpty(editTitle.getText())) {
                groupName.setText(editTitle.getText());
                mTitle = editTitle.getText().toString();
                groupName.setVisibility(View.VISIBLE);
                editTitle.setVisibility(View.INVISIBLE);
                editButton.setVisibility(View.VISIBLE);
                editButton.setImageResource(R.drawable.edit);
                hideSoftKeyboard();
                mEditMode = 0;
            }
        }
    }
    /**Handles the exit group button clicked*/
    public void exitGroup(){
        // On "Yes" the chat row is marked to remove the signed-in user, a sync is started, and the
        // user's own member row is deleted if one is found. The activity then finishes without
        // opening another screen.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Exit group");
        alertDialogBuilder.setMessage("Do you want to exit chat group?").setCancelable(false).setPositiveButton("Yes",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                ContentValues values = new ContentValues();
                values.put("chatUsers",ah.getUserId());
                values.put("action", "RemoveUser");
                values.put("syncStatus", "change");
                // Uses the same pattern that is used to parse created and last-activity times.
                values.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
                ChatData.update(mResolver, mLocalId, values);
                ChatData.syncNow(mContext);
                Long memberId = helper.getMemberId(mServerId,ah.getUserId());
                if (memberId != null)  ChatData.deleteMember(mResolver, memberId);
                finish();
            }
        }).setNegativeButton("No",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    private ChatReceiver mChatReciever;
    /**
     * Every "CreatedChat" broadcast dismisses the progress dialog. A serverId of 0, which is also
     * the default for a missing extra, is treated as failure; otherwise the chat opens with
     * NO_HISTORY and this activity finishes.
     */
    public class ChatReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Recieved a sync: ");
            wait.dismiss();
            Long localId = intent.getLongExtra("_id",0L);
            Long serverId = intent.getLongExtra("serverId",0L);
            if(serverId == 0L){
                finish();
                Toast.makeText(mContext, "Failed to open chat...", Toast.LENGTH_SHORT).show();
            }else{
                Intent chat = new Intent(mContext, MessageListActivity.class);
                chat.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                chat.putExtra("serverId", serverId);
                startActivity(chat);
                finish();
            }

        }
    }



    /**
     * Rows come from members.values() taken at construction, while getView reads
     * members.get(position), so both must list members in the same order.
     */
    private class UserListAdapter extends ArrayAdapter<String> {
        public UserListAdapter() {
            super(GroupInfoActivity.this, R.layout.list_item_member, members.values());
        }
        @Override
        public View getView(int position, View convertView,ViewGroup parent) {
            // A recycled row reuses its ViewHolder, so the child views are looked up only when a
            // row is first inflated.
            View rowView = convertView;
            ViewHolder holder;
            if (rowView == null) {
                rowView = getLayoutInflater().inflate(R.layout.list_item_member, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) rowView.findViewById(R.id.member_icon);
                holder.fullname = (TextView) rowView.findViewById(R.id.member_fullname);
                holder.lastactivity = (TextView) rowView.findViewById(R.id.member_lastactivity);
                holder.affiliation = (TextView) rowView.findViewById(R.id.member_affiliation);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            // The group admin's row gets a suffix, so "Ann" is shown as "Ann (Admin)".
            String displayName = members.get(position).getFullname();
            if(mGroupAdmin != null)
            {
                if(members.get(position).getUserId().equals(mGroupAdmin)){
                    displayName += " (Admin)";
                }
            }
            holder.fullname.setText(displayName);
            holder.affiliation.setText(members.get(position).getAffiliation());
            if(members.get(position).getIconPath() != null) {
                // Each time a row is bound, the member's icon is decoded at width 70 and assigned
                // to the activity's shared photo field.
                photo = BitmapHelper.readBitmap(Uri.parse(members.get(position).getIconPath()),70);
                holder.icon.setImageBitmap(photo);
            }else{
                holder.icon.setImageResource(R.drawable.user_icon);
            }
            // A null last activity shows "Never seen". A parse failure skips setText, so a
            // recycled row keeps its earlier text.
            try {
                String lastactivity = members.get(position).getLastactivity();
                if(lastactivity != null){
                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(lastactivity);
                    lastactivity = TimeAgo.getTimeAgo(date, mContext);
                }
                holder.lastactivity.setText(lastactivity != null ? lastactivity : "Never seen");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return rowView;
        }
        /**
         * Holds a row's child views so getView can bind a recycled row without calling
         * findViewById again.
         */
        private class ViewHolder {
            ImageView icon;
            TextView fullname;
            TextView lastactivity;
            TextView affiliation;
        }
    }
}
